package com.intel.security.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the signature update server that can't be had: serves the files of a folder (the
 * catalog the engine reads at the update URL, and the database files it names) over HTTP on
 * 127.0.0.1, 404 for a missing file. With a delay set, bodies are sent in 64-byte pieces, each
 * after that pause, so a test can follow and cancel a slow download.
 */
public final class UpdateServer implements AutoCloseable {

    private final HttpServer server;
    private volatile long delayMs;

    public UpdateServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int step = delayMs > 0 ? 64 : Math.max(body.length, 1);
                for (int off = 0; off < body.length; off += step) {
                    pause();
                    out.write(body, off, Math.min(step, body.length - off));
                    out.flush();
                }
            } catch (IOException closedByClient) {
                // the client stopped reading (a cancelled download)
            }
        });
        server.start();
    }

    private void pause() {
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Pause before each 64-byte piece of a body; 0 sends bodies whole at once. */
    public void setDelay(long ms) {
        delayMs = ms;
    }

    /** URL of a file in the folder. */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
