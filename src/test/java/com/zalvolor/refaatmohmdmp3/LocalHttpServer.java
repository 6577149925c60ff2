/*
 * Small HTTP server for tests, built on the JDK's com.sun.net.httpserver. Tests register a body
 * and content type for each path with serve, may hold a path before requesting it, and release it
 * later. The handler reads these maps on the server's threads while the test thread changes them,
 * so they are concurrent maps. close frees every held path before the server stops.
 */
package com.zalvolor.refaatmohmdmp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands for the podcast's host in the tests that download or stream: an HTTP server on
 * 127.0.0.1, started and stopped by the test. Each path serves the bytes and content type it was
 * given; a held path sends half its body, then waits until the test releases it.
 */
public final class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context at / receives every path, and the exact path is the key into the maps.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends no body, so an unknown path gets a bare 404.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // The full length is declared up front, so a client sees the total size even while a
            // held path has sent only half.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch hold = holds.get(path);
                int half = hold != null ? body.length / 2 : body.length;
                out.write(body, 0, half);
                // Flushing pushes the first half to the client before the wait.
                out.flush();
                if (hold != null) {
                    // Waits at most 30 s; after a timeout the rest is sent anyway.
                    hold.await(30, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    /**
     * Serves the body at the path and returns its URL.
     */
    public String serve(String path, byte[] body, String contentType) {
        bodies.put(path, body);
        types.put(path, contentType);
        return url(path);
    }

    /**
     * Makes the path stop halfway until release is called.
     */
    public void hold(String path) {
        holds.put(path, new CountDownLatch(1));
    }

    public void release(String path) {
        // Removing the latch means later requests to the path are served in full.
        CountDownLatch hold = holds.remove(path);
        if (hold != null) {
            hold.countDown();
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        for (CountDownLatch hold : holds.values()) {
            // Counting down every latch frees handler threads that are still waiting, so they do
            // not stay blocked for up to 30 s after stop.
            hold.countDown();
        }
        server.stop(0);
    }
}
