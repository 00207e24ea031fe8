/*
 * Stand-in for the office server, which the app talks to but does not contain. Run it with
 *   java stubs/office/OfficeServer.java 8089 [reply.json]
 * It listens on 127.0.0.1 at that port. POST /api/app/ping prints one line per ping (the
 * X-Att-Device value and the body) and answers 200 with the JSON in the reply file, read afresh for
 * each request so it can be edited while it runs, or {} without one. GET /<name> serves that file
 * from the folder it was started in (404 when absent), for the Updater's download.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class OfficeServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path reply = args.length > 1 ? Path.of(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/app/ping", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("ping " + ex.getRequestHeaders().getFirst("X-Att-Device") + " " + body);
            answer(ex, 200, reply == null ? "{}".getBytes() : Files.readAllBytes(reply));
        });
        server.createContext("/", ex -> {
            Path file = Path.of(".", ex.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(ex.getRequestMethod()) || !Files.isRegularFile(file)) answer(ex, 404, new byte[0]);
            else answer(ex, 200, Files.readAllBytes(file));
        });
        server.start();
        System.out.println("office stand-in on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
