/*
 * Stands in for the app's remote servers (the schema host and the widget CDN), which cannot be reached here.
 * One local HTTP server on 127.0.0.1 and a free port. A request for https://<host><path> arrives as
 * http://127.0.0.1:<port>/<host><path>, and each host (or path family of a host) has its own handler.
 */
package com.quatalor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class StubServer {

    public static final String SCHEMA_HOST = "schema.quatalor.com";
    public static final String WIDGET_HOST = "cdn.example";

    private static final Pattern SCHEMA_PATH = Pattern.compile("/v4/fillr-schema(-[A-Za-z_]+)?\\.xsd\\.gz");

    private final HttpServer server;
    private final ApiStub api;
    private final CrashReportStub crashReports;
    private final CloudStorageStub cloudStorage;
    private final File schemaFile;
    private final File widgetFile;
    private volatile boolean truncateSchema;

    /**
     * @param projectDir the project root; the schema comes from its src/main/assets.
     */
    public StubServer(File projectDir) throws IOException {
        schemaFile = new File(projectDir, "src/main/assets/fillr-schema.xsd");
        widgetFile = new File(projectDir, "src/main/assets/FillrWidget-Android.js");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + SCHEMA_HOST + "/", this::serveSchema);
        server.createContext("/" + WIDGET_HOST + "/widget/android/sdk/FillrWidget-Android.js.gz", this::serveWidget);
        api = new ApiStub(server);
        crashReports = new CrashReportStub(server);
        cloudStorage = new CloudStorageStub(server);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public ApiStub getApi() {
        return api;
    }

    public CrashReportStub getCrashReports() {
        return crashReports;
    }

    public CloudStorageStub getCloudStorage() {
        return cloudStorage;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * When set, the schema host serves only the first half of the schema, as a broken upload would leave it.
     */
    public void setTruncateSchema(boolean truncate) {
        truncateSchema = truncate;
    }

    private void serveSchema(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(SCHEMA_HOST.length() + 1);
        if (!"GET".equals(exchange.getRequestMethod()) || !SCHEMA_PATH.matcher(path).matches()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] schema = Files.readAllBytes(schemaFile.toPath());
        if (truncateSchema) {
            schema = Arrays.copyOf(schema, schema.length / 2);
        }
        String etag = "\"" + sha1(schema) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        byte[] gz = StubIO.gzip(schema);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        send(exchange, 200, gz);
    }

    /**
     * The fill widget script for browsers that load it from the CDN, gzipped.
     */
    private void serveWidget(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] gz = StubIO.gzip(Files.readAllBytes(widgetFile.toPath()));
        exchange.getResponseHeaders().set("Content-Type", "application/javascript");
        send(exchange, 200, gz);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha1(byte[] data) {
        try {
            return StubIO.hex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
