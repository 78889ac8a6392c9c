/*
 * Stands in for the cloud storage the profile is exported to: its OAuth authorize page (implicit
 * grant) and its file upload and download calls. It has one account: every token it issued reaches
 * the same files, by path, as a user who links again finds what they exported.
 */
package com.quatalor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudStorageStub {

    public static final String AUTH_HOST = "www.dropbox.com";
    public static final String CONTENT_HOST = "content.dropboxapi.com";

    private static final Pattern ARG_PATH = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"");

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    CloudStorageStub(HttpServer server) {
        server.createContext("/" + AUTH_HOST + "/oauth2/authorize", this::authorize);
        server.createContext("/" + CONTENT_HOST + "/2/files/", this::content);
    }

    /** The bytes last uploaded at this path, or null; null too for a token never issued. */
    public byte[] getFile(String token, String path) {
        return tokens.contains(token) ? files.get(path) : null;
    }

    /**
     * GET /oauth2/authorize?response_type=token&client_id=..&redirect_uri=..: the user is taken as
     * signed in and allowing access, so the page redirects at once with a new token in the fragment.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubIO.query(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (!"GET".equals(exchange.getRequestMethod()) || redirect == null || !"token".equals(query.get("response_type")) || isBlank(query.get("client_id"))) {
            send(exchange, 400, "invalid authorize request");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        exchange.getResponseHeaders().set("Location", redirect + "#access_token=" + token + "&token_type=bearer&uid=1");
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * POST /2/files/upload and /2/files/download, the path in the Dropbox-API-Arg header.
     */
    private void content(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(CONTENT_HOST.length() + 1);
        Matcher arg = ARG_PATH.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "POST only");
        } else if (!tokens.contains(bearer(exchange))) {
            send(exchange, 401, "{\"error_summary\": \"invalid_access_token/\"}");
        } else if (!arg.find()) {
            send(exchange, 400, "missing Dropbox-API-Arg path");
        } else if ("/2/files/upload".equals(path)) {
            byte[] body = StubIO.readAll(exchange.getRequestBody());
            files.put(arg.group(1), body);
            send(exchange, 200, "{\"path_display\": \"" + arg.group(1) + "\", \"size\": " + body.length + "}");
        } else if ("/2/files/download".equals(path)) {
            byte[] file = files.get(arg.group(1));
            if (file == null) {
                send(exchange, 409, "{\"error_summary\": \"path/not_found/\"}");
            } else {
                exchange.sendResponseHeaders(200, file.length == 0 ? -1 : file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
            }
        } else {
            send(exchange, 404, "unknown endpoint");
        }
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
