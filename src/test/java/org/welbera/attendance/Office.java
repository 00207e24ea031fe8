/*
 * Runs a JDK HttpServer on a free local port that answers every path with the current status,
 * reply body and delay. Requests to /api/app/ping are parsed as JSON and stored together with
 * their X-Att-Device header, in that order, so pings and devices line up by index. The
 * copy-on-write lists and volatile fields let the test thread read and change them while the
 * server's threads answer.
 */
package org.welbera.attendance;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** The office for the tests, on 127.0.0.1: keeps each ping it is sent and answers as it is told. */
public class Office implements AutoCloseable {

    private final HttpServer server;
    public final List<JSONObject> pings = new CopyOnWriteArrayList<>();
    public final List<String> devices = new CopyOnWriteArrayList<>();
    public volatile int status = 200;
    public volatile String reply = "{}";
    /** How long each reply takes, in ms. */
    public volatile int delay;

    public Office() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestURI().getPath().equals("/api/app/ping")) {
                try {
                    pings.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    // A ping body that is not JSON is not stored, and its device header is not
                    // recorded either.
                    throw new IOException(e);
                }
                devices.add(ex.getRequestHeaders().getFirst("X-Att-Device"));
            }
            // The delay applies to every path and comes before the headers are sent.
            try { Thread.sleep(delay); } catch (InterruptedException e) { throw new IOException(e); }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }
}
