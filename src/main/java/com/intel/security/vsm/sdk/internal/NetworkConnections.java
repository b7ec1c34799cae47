/*
 * Opens HTTP or HTTPS connections and applies the network settings stored under "global.network"
 * before handing them back unconnected. openConnection is the entry point. applyConfig sets
 * positive connect and read timeouts and turns on redirect following. On API levels 16 to 20, for
 * HTTPS only, it wraps the socket factory in TlsSocketFactory so each socket enables every
 * protocol it supports. A failure partway through is logged, and the connection is returned with
 * whatever settings were applied before it.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class NetworkConnections {
    /**
     * The cast requires an http or https URL; any other scheme fails with ClassCastException
     * before any setting is applied.
     */
    public static HttpURLConnection openConnection(Context ctx, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        applyConfig(ctx, connection);
        return connection;
    }

    private static final void applyConfig(Context ctx, HttpURLConnection conn) {
        try {
            Settings config = (Settings)new StorageManagerDelegate(ctx).getStorage("global.network");
            // Missing keys read as -1 and only values above zero are applied, so -1 or 0 keeps the
            // connection's default; a stored 15000 gives a 15 s connect timeout.
            int connectTimeout = config.getInt("conn_timeout", -1);
            if(0 < connectTimeout) {
                conn.setConnectTimeout(connectTimeout);
            }

            int readTimeout = config.getInt("so_timeout", -1);
            if(0 < readTimeout) {
                conn.setReadTimeout(readTimeout);
            }

            conn.setInstanceFollowRedirects(true);
            // Wraps the factory the connection already has, so sockets are still created by that
            // factory; from API 21 on no wrapper is installed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection)conn).setSSLSocketFactory(new NetworkConnections.TlsSocketFactory(((HttpsURLConnection)conn).getSSLSocketFactory()));
            }
        } catch (Exception e) {
            Logger2.warn("CommonURLConnection", "initConnection()", e);
        }

    }

    /**
     * Passes every call to the wrapped factory and, when the result is an SSLSocket, enables all
     * protocols that socket reports as supported; other sockets come back unchanged and cipher
     * suites are left as the delegate sets them.
     */
    static final class TlsSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        public TlsSocketFactory(SSLSocketFactory factory) {
            this.delegate = factory;
        }

        public String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        /**
         * Layers TLS over the already connected socket s; autoClose decides whether closing the
         * TLS socket also closes s.
         */
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            Socket socket = this.delegate.createSocket(s, host, port, autoClose);
            if(socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
            }

            return socket;
        }

        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            Socket socket = this.delegate.createSocket(host, port);
            if(socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
            }

            return socket;
        }

        public Socket createSocket(String address, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
            Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
            if(socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
            }

            return socket;
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket socket = this.delegate.createSocket(host, port);
            if(socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
            }

            return socket;
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
            if(socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
            }

            return socket;
        }
    }
}
