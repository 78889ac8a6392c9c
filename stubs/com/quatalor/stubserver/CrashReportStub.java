/*
 * Stands in for the crash reporter's service (Bugsnag's notify and sessions hosts): it accepts the
 * JSON reports the reporting library posts and keeps them for whoever runs the server to read.
 */
package com.quatalor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CrashReportStub {

    public static final String NOTIFY_HOST = "notify.bugsnag.com";
    public static final String SESSIONS_HOST = "sessions.bugsnag.com";

    private final List<JSONObject> reports = new ArrayList<>();

    CrashReportStub(HttpServer server) {
        server.createContext("/" + NOTIFY_HOST, this::serveNotify);
        server.createContext("/" + SESSIONS_HOST, this::serveSessions);
    }

    /** The error reports received, oldest first, each as posted (apiKey, notifier, events). */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    private void serveNotify(HttpExchange exchange) throws IOException {
        try {
            JSONObject report = new JSONObject(StubIO.readText(exchange.getRequestBody()));
            if (!"POST".equals(exchange.getRequestMethod())
                    || !report.optString("apiKey").equals(exchange.getRequestHeaders().getFirst("Bugsnag-Api-Key"))) {
                reply(exchange, 400);
                return;
            }
            synchronized (this) {
                reports.add(report);
            }
            reply(exchange, 200);
        } catch (JSONException e) {
            reply(exchange, 400);
        }
    }

    private void serveSessions(HttpExchange exchange) throws IOException {
        StubIO.readAll(exchange.getRequestBody());
        reply(exchange, "POST".equals(exchange.getRequestMethod()) ? 202 : 400);
    }

    private static void reply(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
