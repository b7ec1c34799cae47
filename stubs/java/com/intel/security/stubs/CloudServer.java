package com.intel.security.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the cloud reputation server (Application Advisor) that CloudScan posts to. It
 * takes the XML request AaRequestBuilder writes, refuses it with HTTP 401 unless the MAC key
 * header holds the key it was given, and answers each {@code <app>} by its SHA-256 hash: a listed
 * hash with the mwname/mwtype/mwtypesdb props, any other as clean, in the XML CloudResponseParser
 * reads. With {@link #withoutResponse} set it leaves out the {@code <response>} element.
 */
public final class CloudServer implements AutoCloseable {

    private final HttpServer server;
    private final String macHeader;
    private final String macKey;
    private final Map<String, String[]> bad = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();
    public volatile boolean withoutResponse;

    public CloudServer(String macHeader, String macKey) throws IOException {
        this.macHeader = macHeader;
        this.macKey = macKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Lists an APK's SHA-256 hash (hex) as known bad under a name "Name.Family" and a type. */
    public CloudServer bad(String sha256, String name, int type) {
        bad.put(sha256.toLowerCase(), new String[] {name, String.valueOf(type)});
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/aa";
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try {
            if (!macKey.equals(exchange.getRequestHeaders().getFirst(macHeader))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.append(withoutResponse ? "<apps>" : "<response>");
            NodeList apps = request.getElementsByTagName("app");
            for (int i = 0; i < apps.getLength(); i++) {
                Element app = (Element) apps.item(i);
                String hash = text(app, "hash");
                String[] threat = bad.get(hash.toLowerCase());
                out.append("<app hash=\"").append(hash).append("\" ver=\"").append(text(app, "ver"))
                        .append("\" name=\"").append(text(app, "name")).append("\">");
                out.append("<result>").append(threat == null ? 0 : 1).append("</result>");
                if (threat != null) {
                    out.append("<prop name=\"mwname\">").append(threat[0]).append("</prop>")
                            .append("<prop name=\"mwtype\">").append(threat[1]).append("</prop>")
                            .append("<prop name=\"mwtypesdb\">").append(threat[1]).append("</prop>");
                }
                out.append("</app>");
            }
            out.append(withoutResponse ? "</apps>" : "</response>");
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
