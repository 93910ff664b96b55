// Stand-in for the vendor's update server (not available): a small local HTTP server that answers the app's
// update check with an UpdateInfo JSON and serves a site-definition (lfd) file. The app reaches it
// through its own proxy setting (HTTP proxy 127.0.0.1:<port>), so it also answers proxy-style
// requests whose target is the vendor URL (absolute-URI request lines).
//
// usage: java org.telnevo.stubs.UpdateServerStandIn [port=8080] [appBuild=90] [lfdVersion=174] [lfdFile]
//   GET <any host>/update/check  -> {"version":appBuild,"name":...,"url":...,"lfdVersion":...,"lfdUrl":...}
//   GET <any host>/update/app.lfd -> lfdFile's content, or a minimal lfd JSON of lfdVersion
package org.telnevo.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServerStandIn {

    /** The vendor site the app's update URL names. */
    private static final String VENDOR_SITE = "http://app-vendor.example";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int appBuild = args.length > 1 ? Integer.parseInt(args[1]) : 90;
        int lfdVersion = args.length > 2 ? Integer.parseInt(args[2]) : 174;
        String lfdFile = args.length > 3 ? args[3] : null;

        HttpServer server = start(port, appBuild, lfdVersion, lfdFile);
        System.out.println("Update server stand-in on 127.0.0.1:" + server.getAddress().getPort()
                + " (app build " + appBuild + ", lfd version " + lfdVersion + ")");
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one) and returns it; stop() ends it.
     */
    public static HttpServer start(int port, int appBuild, int lfdVersion, String lfdFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Gson gson = new Gson();

        server.createContext("/update/check", exchange -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("version", appBuild);
            info.put("name", "Build " + appBuild);
            info.put("url", VENDOR_SITE + "/download");
            info.put("lfdVersion", lfdVersion);
            info.put("lfdUrl", VENDOR_SITE + "/update/app.lfd");
            send(exchange, 200, "application/json", gson.toJson(info).getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/update/app.lfd", exchange -> {
            byte[] body;
            if (lfdFile != null) {
                body = Files.readAllBytes(Paths.get(lfdFile));
            } else {
                Map<String, Object> lfd = new LinkedHashMap<>();
                lfd.put("version", lfdVersion);
                lfd.put("enabled", true);
                lfd.put("badSites", "");
                lfd.put("urlsWithHeavyRateLimitsRegex", "");
                body = gson.toJson(lfd).getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, "application/json", body);
        });

        server.createContext("/", exchange -> send(exchange, 404, "text/plain",
                ("Not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8)));

        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        URI uri = exchange.getRequestURI();
        System.out.println(exchange.getRequestMethod() + " " + uri + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
