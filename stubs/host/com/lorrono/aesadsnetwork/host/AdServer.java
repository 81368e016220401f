/*
 * Stands in for the ad/config server (ads.example) and the IP lookup service (ip-api.com) that
 * com.lorrono.aesadsnetwork fetches from: a plain HTTP server on a free port of 127.0.0.1 answering
 * /data/cross_apps.txt, /data/promote_code.txt and /json with the files of the same path under
 * stubs/host. While it runs, the JVM's HTTP proxy (http.proxyHost, http.proxyPort) is this server,
 * so the library's requests for both hosts reach it.
 */
package com.lorrono.aesadsnetwork.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class AdServer {
    /** Body per path; filled from the files on start, a test may put another answer. */
    public static final Map<String, String> answers = new HashMap<>();
    private static HttpServer server;

    public static void start() throws IOException {
        for (String path : new String[] {"/data/cross_apps.txt", "/data/promote_code.txt", "/json"}) {
            answers.put(path, new String(Files.readAllBytes(Paths.get("stubs/host" + path)), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = answers.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
