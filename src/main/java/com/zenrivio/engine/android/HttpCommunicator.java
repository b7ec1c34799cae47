/*
 * Performs one HTTP or HTTPS GET and streams the outcome to native code. get fixes the URL scheme.
 * performRequest then picks a direct, SOCKS or HTTP proxy connection from Param, uses
 * TlsSocketFactory for HTTPS, and sends the caller's headers plus any Basic proxy credentials. The
 * status and headers go to responseCallback first, and only if it returns RESULT_OK is the body
 * read in 8192-byte chunks and passed to receivedCallback. Either callback can stop the transfer
 * by returning a non-OK code, which becomes the return value; exceptions are mapped to RESULT_
 * error codes.
 */
package com.zenrivio.engine.android;

import android.util.Base64;

import com.zenrivio.engine.MCSEngineBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpCommunicator {
    /**
     * Handed unchanged to both native callbacks, so the native side receives ctx and updateCB with
     * every status, header and data call.
     */
    public static class CallbackContext {
        public long ctx;
        public MCSEngineBase.UpdateCB updateCB;

        public CallbackContext(long ctx, MCSEngineBase.UpdateCB updateCB) {
            this.ctx = ctx;
            this.updateCB = updateCB;
        }
    }

    /**
     * Settings read by performRequest. Timeouts are in seconds and are multiplied by 1000, so the
     * default 60 gives 60000 ms. A null proxy address disables that proxy, and the auth type
     * fields take the matching *_AUTHTYPE_ constants.
     */
    public static class Param {
        public int    timeoutConnect = 60;
        public int    timeoutReceive = 60;
        public int    timeoutSend = 60;
        public String httpProxyAddr = null;
        public int    httpProxyPort = 8080;
        public int    httpProxyAuthType = 0;
        public String httpProxyUsername = null;
        public String httpProxyPassword = null;
        public String socksProxyAddr = null;
        public int    socksProxyPort = 1080;
        public int    socksProxyAuthType = 0;
        public String socksProxyUsername = null;
        public String socksProxyPassword = null;
        /**
         * Non-zero makes the client resolve the target host itself and put its IPv4 address into
         * the URL before the request goes through the SOCKS proxy.
         */
        public int    socksProxyResolveHostByClient = 0;
    }

    public static class HeaderEntry {
        public String name;
        public String value;
    }

    public static final int HTTPPROXY_AUTHTYPE_NONE   = 0;
    public static final int HTTPPROXY_AUTHTYPE_BASIC  = 1;
    public static final int HTTPPROXY_AUTHTYPE_DIGEST = 2;

    public static final int SOCKSPROXY_AUTHTYPE_NONE               = 0;
    public static final int SOCKSPROXY_AUTHTYPE_GSSAPI             = 1;
    public static final int SOCKSPROXY_AUTHTYPE_USERNAME_PASSWORD  = 2;

    public static final int FLAG_IGNORE_CERT = 1;

    public static final int RESULT_OK                       = 0;
    public static final int RESULT_CANCELED                 = 2;
    public static final int RESULT_ERROR_INTERNAL           = -2;
    public static final int RESULT_ERROR_BAD_URL            = -3;
    public static final int RESULT_ERROR_RESOLVE_HOSTNAME   = -4;
    public static final int RESULT_ERROR_NEGOTIATION        = -5;
    public static final int RESULT_ERROR_AUTHENTICATION     = -6;
    public static final int RESULT_ERROR_CONNECTION         = -7;
    public static final int RESULT_ERROR_DISCONNECTED       = -8;
    public static final int RESULT_ERROR_COMMUNICATION      = -9;

    /**
     * Returned only by performRequest on a socket timeout; get maps it to RESULT_ERROR_CONNECTION
     * through normalizeResult, so callers of get never see it.
     */
    public static final int RESULT_INTERNAL_ERROR_CONNECTION_TIMEOUT = -1000;

    /**
     * Delegates to the platform default factory, and every createSocket overload follows the same
     * pattern: create the socket, then adjust its enabled protocols.
     */
    static class TlsSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory delegate;

        public TlsSocketFactory() {
            this.delegate = (SSLSocketFactory)SSLSocketFactory.getDefault();
        }

        @Override
        public Socket createSocket(String host, int port)
                throws IOException, UnknownHostException {
            Socket socket = delegate.createSocket(host, port);
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port,
                                   InetAddress localHost,
                                   int localPort)
                throws IOException, UnknownHostException {
            Socket socket = delegate.createSocket(host, port, localHost, localPort);
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port,
                                   InetAddress localHost,
                                   int localPort)
                throws IOException {
            Socket socket = delegate.createSocket(host, port, localHost, localPort);
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port)
                throws IOException {
            Socket socket = delegate.createSocket(host, port);
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            Socket socket = delegate.createSocket(s, host, port, autoClose);
            enableTlsProtocols(socket);
            return socket;
        }

        /**
         * Starts from the socket's enabled protocols, drops SSLv3, and adds TLSv1, TLSv1.1 and
         * TLSv1.2 where supported; the set removes duplicates. For example, enabled {SSLv3, TLSv1}
         * with support up to TLSv1.2 becomes {TLSv1, TLSv1.1, TLSv1.2}. Null and non-SSL sockets
         * are left as they are.
         */
        private void enableTlsProtocols(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                SSLSocket sslSocket = (SSLSocket)socket;

                List<String> supportedProtocols = Arrays.asList(sslSocket.getSupportedProtocols());
                HashSet<String> protocols = new HashSet<String>();
                protocols.addAll(Arrays.asList(sslSocket.getEnabledProtocols()));
                protocols.remove("SSLv3");
                if (supportedProtocols.contains("TLSv1"))
                    protocols.add("TLSv1");
                if (supportedProtocols.contains("TLSv1.1"))
                    protocols.add("TLSv1.1");
                if (supportedProtocols.contains("TLSv1.2"))
                    protocols.add("TLSv1.2");

                String protocolArray[] = new String[protocols.size()];
                protocolArray = protocols.toArray(protocolArray);
                sslSocket.setEnabledProtocols(protocolArray);
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }

    static class AllowAllHostnameVerifier implements HostnameVerifier {
        private AllowAllHostnameVerifier() {}

        @Override
        public boolean verify(String hostname, SSLSession session) { return true; }
    }

    /**
     * Implemented in native code. A return other than RESULT_OK stops performRequest and is passed
     * back to the caller as is, for example RESULT_CANCELED.
     */
    static private native int responseCallback(CallbackContext ctx, int status, HeaderEntry[] headers);
    static private native int receivedCallback(CallbackContext ctx, byte[] buffer, int size);

    static public int get(String urlStr, HeaderEntry[] headers, Param param, CallbackContext ctx) {
        try {
            URL url = new URL(urlStr);
            if (url.getProtocol().equals("https"))
                return normalizeResult(performRequest(url, headers, param, ctx));
            return normalizeResult(performRequest(withProtocol("http", url), headers, param, ctx));
        } catch (MalformedURLException e) {
            return RESULT_ERROR_BAD_URL;
        }
    }

    /**
     * Converts the internal connection-timeout code to RESULT_ERROR_CONNECTION; all other codes
     * pass through unchanged.
     */
    static private int normalizeResult(int res) {
        switch (res) {
        case RESULT_INTERNAL_ERROR_CONNECTION_TIMEOUT:
            res = RESULT_ERROR_CONNECTION;
            break;
        }
        return res;
    }

    /**
     * A port of -1 means none was given, so the form without a port is used to avoid writing one.
     * Returns null on failure, which performRequest reports as RESULT_ERROR_BAD_URL.
     */
    static private URL withProtocol(String protocol, URL url) {
        try {
            return url.getPort() < 0 ? new URL(protocol, url.getHost(), url.getFile()) :
                new URL(protocol, url.getHost(), url.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Accepts only 4-byte IPv4 addresses; an IPv6 address gives null and so RESULT_ERROR_BAD_URL.
     * Each byte is masked with 0xFF because Java bytes are signed: bytes -64, -88, 1, 2 become
     * 192.168.1.2.
     */
    static private URL replaceHostWithIp(InetAddress addr, URL url) {
        byte[] ip = addr.getAddress();
        if (ip.length != 4)
            return null;
        String host = String.valueOf(ip[0] & 0xFF) + "." + String.valueOf(ip[1] & 0xFF) + "." + String.valueOf(ip[2] & 0xFF) + "." + String.valueOf(ip[3] & 0xFF);
        try {
            return url.getPort() < 0 ? new URL(url.getProtocol(), host, url.getFile()) :
                new URL(url.getProtocol(), host, url.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    static private int performRequest(URL url, HeaderEntry[] headers, Param param, CallbackContext ctx) {
        int flags = 0;
        HttpURLConnection conn = null;
        Proxy proxy;
        boolean httpSucceeded = false;

        if (url == null)
            return RESULT_ERROR_BAD_URL;

        // SOCKS takes precedence, but also setting an HTTP proxy, or asking for any SOCKS
        // authentication, is rejected as RESULT_ERROR_INTERNAL before anything is opened.
        if (param.socksProxyAddr != null) {
            if (param.httpProxyAddr != null || param.socksProxyAuthType != SOCKSPROXY_AUTHTYPE_NONE)
                return RESULT_ERROR_INTERNAL;
            // A failed lookup returns RESULT_ERROR_RESOLVE_HOSTNAME before any connection is made.
            if (param.socksProxyResolveHostByClient != 0) {
                InetAddress targetAddr;
                try {
                    targetAddr = InetAddress.getByName(url.getHost());
                } catch (UnknownHostException e) {
                    return RESULT_ERROR_RESOLVE_HOSTNAME;
                }
                url = replaceHostWithIp(targetAddr, url);
                if (url == null)
                    return RESULT_ERROR_BAD_URL;
            }
            proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(param.socksProxyAddr, param.socksProxyPort));
        } else if (param.httpProxyAddr != null) {
            // Digest and any unknown type are refused; only none and Basic pass, and Basic is sent
            // through the Proxy-Authorization header built below.
            if (!(param.httpProxyAuthType == HTTPPROXY_AUTHTYPE_NONE ||
                  param.httpProxyAuthType == HTTPPROXY_AUTHTYPE_BASIC))
                return RESULT_ERROR_INTERNAL;
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(param.httpProxyAddr, param.httpProxyPort));
        } else
            proxy = Proxy.NO_PROXY;

        try {
            conn = (HttpURLConnection)url.openConnection(proxy);

            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection sslConn = (HttpsURLConnection)conn;
                sslConn.setSSLSocketFactory(new TlsSocketFactory());
                if ((flags & FLAG_IGNORE_CERT) != 0)
                    sslConn.setHostnameVerifier(new AllowAllHostnameVerifier());
            }

            // For HttpURLConnection, a value of 0 means no timeout.
            conn.setConnectTimeout(param.timeoutConnect * 1000);
            conn.setReadTimeout(param.timeoutReceive * 1000);
            conn.setRequestMethod("GET");

            // Caller headers are set before the proxy credentials, so a caller-supplied
            // Proxy-Authorization is replaced whenever Basic credentials are sent.
            if (headers != null) {
                for (HeaderEntry h: headers)
                    conn.setRequestProperty(h.name, h.value);
            }

            // Basic credentials are "user" or "user:password" in Base64. They are sent only when a
            // user name is set, and only to the proxy.
            if (param.httpProxyAddr != null && param.httpProxyAuthType == HTTPPROXY_AUTHTYPE_BASIC &&
                param.httpProxyUsername != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(param.httpProxyUsername);
                if (param.httpProxyPassword != null)
                    sb.append(":").append(param.httpProxyPassword);
                String auth = "Basic " + Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Proxy-Authorization", auth);
            }

            conn.connect();

            // Each header value becomes its own entry, so a name with three values yields three
            // entries with that name. HttpURLConnection reports the status line under a null key,
            // so an entry's name can be null.
            ArrayList<HeaderEntry> headerList = new ArrayList<HeaderEntry>();
            Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            if (responseHeaders != null) {
                for (Map.Entry<String, List<String>> entry: responseHeaders.entrySet()) {
                    List<String> values = entry.getValue();
                    for (int i = 0; i < values.size(); i++) {
                        HeaderEntry e = new HeaderEntry();
                        e.name = entry.getKey();
                        e.value = values.get(i);
                        headerList.add(e);
                    }
                }
            }
            HeaderEntry result[] = headerList.toArray(new HeaderEntry[headerList.size()]);
            // getResponseCode waits for the response headers. httpSucceeded is set only after the
            // callback accepts them, so any later I/O failure counts as RESULT_ERROR_COMMUNICATION
            // rather than RESULT_ERROR_CONNECTION.
            int res = responseCallback(ctx, conn.getResponseCode(), result);
            if (res != RESULT_OK)
                return res;
            httpSucceeded = true;

            // For an error status such as 404, HttpURLConnection throws here, and that ends as
            // RESULT_ERROR_COMMUNICATION.
            InputStream in = conn.getInputStream();
            // The one buffer is reused for every read, so only the first len bytes are new in each
            // callback; read returns -1 at the end of the stream, which ends the loop.
            byte[] buf = new byte[8192];
            do {
                int len;
                len = in.read(buf);
                if (len <= 0)
                    break;
                res = receivedCallback(ctx, buf, len);
                if (res != RESULT_OK)
                    return res;
            } while (true);
        } catch (UnknownHostException e) {
            return RESULT_ERROR_RESOLVE_HOSTNAME;
        } catch (SocketTimeoutException e) {
            return RESULT_INTERNAL_ERROR_CONNECTION_TIMEOUT;
        } catch (SocketException e) {
            return RESULT_ERROR_CONNECTION;
        } catch (SSLHandshakeException e) {
            return RESULT_ERROR_NEGOTIATION;
        } catch (SSLProtocolException e) {
            return RESULT_ERROR_NEGOTIATION;
        } catch (SSLException e) {
            return RESULT_ERROR_AUTHENTICATION;
        } catch (IOException e) {
            return httpSucceeded ? RESULT_ERROR_COMMUNICATION : RESULT_ERROR_CONNECTION;
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return RESULT_OK;
    }
}
