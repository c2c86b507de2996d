/*
 * Answers every request on a loopback port the system chooses, serving whichever body was put for
 * the request's path. Tests put bodies, use the returned URL, and read requests to tell whether
 * the app fetched again.
 */
package com.obvelor.mangaz;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** A small HTTP server on this machine's loopback that serves the bodies a test puts in it. */
public class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Concurrent because the server's own thread reads it while the test thread puts.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Counts every request, including ones answered with 404.
     */
    public final AtomicInteger requests = new AtomicInteger();

    public LocalServer() throws IOException {
        // Port 0 makes the system pick a free port, which url reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Matched on the path alone, so a query string does not change which body is served.
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String put(String path, byte[] body) {
        // A second put to the same path replaces the earlier body.
        bodies.put(path, body);
        return url(path);
    }

    /** A black PNG of this size, as a served image. */
    public static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts with every pixel zero, so the encoded PNG is black.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
