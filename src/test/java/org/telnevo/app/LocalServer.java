package org.telnevo.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 for the tests: serves byte contents by path, honours Range requests,
 * and can require a cookie or basic-auth credentials for a path. A path can show a challenge page (status 403)
 * while its cookie is missing, and a form sent (POST) to a path can set a cookie. A path can be answered gzip-compressed,
 * and its next requests broken off. It records the request lines it saw.
 */
public final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, String> requiredCookies = new ConcurrentHashMap<>();
    private final Map<String, String> requiredAuth = new ConcurrentHashMap<>();
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> formCookies = new ConcurrentHashMap<>();
    private final Map<String, Integer> drops = new ConcurrentHashMap<>();
    private final java.util.Set<String> gzipped = ConcurrentHashMap.newKeySet();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, List<String>>> requestHeaders = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public LocalServer put(String path, String type, byte[] body) {
        contents.put(path, body);
        types.put(path, type);
        return this;
    }

    public LocalServer page(String path, String html) {
        return put(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public LocalServer requireCookie(String path, String cookie) {
        requiredCookies.put(path, cookie);
        return this;
    }

    public LocalServer requireBasicAuth(String path, String user, String password) {
        requiredAuth.put(path, "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return this;
    }

    /** While the path's required cookie is missing, html is served with status 403 in place of the page. */
    public LocalServer challenge(String path, String html) {
        challenges.put(path, html.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** A form sent (POST) to the path is answered with Set-Cookie: cookie (name=value) and then as a GET. */
    public LocalServer setCookieOnPost(String path, String cookie) {
        formCookies.put(path, cookie);
        return this;
    }

    /** The path is answered gzip-compressed (Content-Encoding: gzip) to a request that accepts gzip. */
    public LocalServer gzip(String path) {
        gzipped.add(path);
        return this;
    }

    /** The path's next n requests are broken off: the connection closes with no answer. */
    public LocalServer drop(String path, int n) {
        drops.put(path, n);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        requestHeaders.add(exchange.getRequestHeaders());
        Integer dropsLeft = drops.computeIfPresent(path, (p, n) -> n - 1);
        if (dropsLeft != null && dropsLeft >= 0) {
            throw new IOException("request to " + path + " dropped");
        }
        byte[] body = contents.get(path);
        String cookie = requiredCookies.get(path);
        String auth = requiredAuth.get(path);
        String sentCookies = exchange.getRequestHeaders().getFirst("Cookie");
        String formCookie = formCookies.get(path);
        if (formCookie != null && "POST".equals(exchange.getRequestMethod())) {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Set-Cookie", formCookie + "; Path=/");
            sentCookies = formCookie;
        }
        if (auth != null && !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            send(exchange, 401, new byte[0], 0, 0);
        } else if (body == null || (cookie != null && (sentCookies == null || !sentCookies.contains(cookie)))) {
            byte[] challenge = body == null ? null : challenges.get(path);
            if (challenge != null) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            }
            send(exchange, challenge != null ? 403 : 404, challenge == null ? new byte[0] : challenge, 0,
                    challenge == null ? 0 : challenge.length);
        } else {
            exchange.getResponseHeaders().add("Content-Type", types.get(path));
            if (gzipped.contains(path) && String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
                try (OutputStream out = new java.util.zip.GZIPOutputStream(zipped)) {
                    out.write(body);
                }
                body = zipped.toByteArray();
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                send(exchange, 206, body, from, body.length - from);
            } else {
                send(exchange, 200, body, 0, body.length);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, int from, int length) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head && length > 0) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(length));
        }
        exchange.sendResponseHeaders(status, head || length == 0 ? -1 : length);
        if (!head && length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, length);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
