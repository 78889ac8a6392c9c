/*
 * Stands in for three remote services the code calls, none of which can be reached here: the app's
 * API (api.quatalor.com: field mapping, address parsing, fill statistics, analytics events), the
 * maps web service (maps.googleapis.com: place autocomplete, text search and details) and the mailing-list
 * service (api.createsend.com: add subscriber). Answers are computed from the requests; what the
 * statistics, analytics and mailing-list calls send is kept for whoever runs the server to read.
 */
package com.quatalor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiStub {

    public static final String API_HOST = "api.quatalor.com";
    public static final String MAPS_HOST = "maps.googleapis.com";
    public static final String MAILING_LIST_HOST = "api.createsend.com";

    /** Keys the client adds to a mapping request after signing it (FillrMappings.buildRequest, the flow). */
    private static final List<String> UNSIGNED_KEYS = Arrays.asList(
            "device", "sdk", "user", "version", "user_id", "signature", "profile_data", "flow");
    private static final Map<String, String> PLACE_TYPES = new HashMap<>();

    static {
        PLACE_TYPES.put("UnitNumber", "subpremise");
        PLACE_TYPES.put("StreetNumber", "street_number");
        PLACE_TYPES.put("StreetName", "route");
        PLACE_TYPES.put("Suburb", "locality");
        PLACE_TYPES.put("AdministrativeArea", "administrative_area_level_1");
        PLACE_TYPES.put("PostalCode", "postal_code");
        PLACE_TYPES.put("Country", "country");
    }

    private final Map<String, String> developerSecrets = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();

    ApiStub(HttpServer server) {
        server.createContext("/" + API_HOST + "/", this::serveApi);
        server.createContext("/" + MAPS_HOST + "/maps/api/place/", this::servePlaces);
        server.createContext("/" + MAILING_LIST_HOST + "/api/v3.1/subscribers/", this::serveSubscribe);
    }

    /** An integrator the mapping service accepts, with the secret its requests are signed with. */
    public void addDeveloper(String devKey, String secretKey) {
        developerSecrets.put(devKey, secretKey);
    }

    /**
     * What was sent to a recording endpoint, oldest first: the bodies posted to host + path
     * ("api.quatalor.com/stats/fill", "api.createsend.com/api/v3.1/subscribers/<list>.json"), or
     * for "api.quatalor.com/analytics/events" each event of the posted batches.
     */
    public List<JSONObject> received(String hostAndPath) {
        List<JSONObject> list = received.get(hostAndPath);
        return list == null ? Collections.<JSONObject>emptyList() : new ArrayList<>(list);
    }

    private void record(String hostAndPath, JSONObject body) {
        received.computeIfAbsent(hostAndPath, k -> Collections.synchronizedList(new ArrayList<JSONObject>())).add(body);
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API_HOST.length() + 1);
        JSONObject body;
        try {
            body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(read(exchange)) : null;
        } catch (JSONException e) {
            body = null;
        }
        if (body == null) {
            send(exchange, 400, "{\"errors\":[\"INTEGRATOR_ERROR\"]}");
            return;
        }
        try {
            switch (path) {
                case "/mappings":
                    serveMappings(exchange, body);
                    break;
                case "/address/parse":
                    serveAddressParse(exchange, body);
                    break;
                case "/stats/fill":
                    if (body.optString("fill_id").isEmpty()) {
                        send(exchange, 400, "{\"result\":\"missing fill_id\"}");
                    } else {
                        record(API_HOST + path, body);
                        send(exchange, 200, "{\"result\":\"recorded\"}");
                    }
                    break;
                case "/analytics/events":
                    JSONArray events = body.getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        record(API_HOST + path, events.getJSONObject(i));
                    }
                    send(exchange, 200, "{\"status\":1}");
                    break;
                default:
                    send(exchange, 404, "");
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"errors\":[\"INTEGRATOR_ERROR\"]}");
        }
    }

    /**
     * 401 for an unknown developer key or a signature that does not match; 450 with the page's
     * own errors, NO_INPUT for a form without fields, NO_FIELDS when no field maps to the profile.
     */
    private void serveMappings(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject sdk = request.optJSONObject("sdk");
        String secret = sdk == null ? null : developerSecrets.get(sdk.optString("dev_key"));
        JSONObject signature = request.optJSONObject("signature");
        if (secret == null || signature == null || !sign(unsignedPart(request), secret).equals(signature.optString("hmac"))) {
            send(exchange, 401, "{\"errors\":[\"UNAUTHORISED\"]}");
            return;
        }
        JSONArray errors = request.optJSONArray("errors");
        JSONArray fields = request.optJSONArray("fields");
        if (errors != null && errors.length() > 0) {
            send(exchange, 450, new JSONObject().put("errors", errors).toString());
            return;
        }
        if (fields == null || fields.length() == 0) {
            send(exchange, 450, "{\"errors\":[\"NO_INPUT\"]}");
            return;
        }
        JSONArray mapped = new JSONArray();
        boolean anyMapped = false;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            List<String> params = FieldMapper.map(field);
            anyMapped |= !params.contains(FieldMapper.IGNORE);
            mapped.put(new JSONObject().put("pop_id", field.get("pop_id")).put("params", new JSONArray(params))
                    .put("param", params.get(0)));
        }
        if (!anyMapped) {
            send(exchange, 450, "{\"errors\":[\"NO_FIELDS\"]}");
            return;
        }
        JSONObject response = new JSONObject().put("fields", mapped).put("errors", new JSONArray());
        response.put("fill_id", request.opt("fill_id"));
        send(exchange, 200, response.toString());
    }

    private static JSONObject unsignedPart(JSONObject request) throws JSONException {
        JSONObject payload = new JSONObject();
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!UNSIGNED_KEYS.contains(key)) {
                payload.put(key, request.get(key));
            }
        }
        return payload;
    }

    private static String sign(JSONObject payload, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return StubIO.hex(mac.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveAddressParse(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String address = request.optString("address").trim();
        if (address.isEmpty()) {
            send(exchange, 400, "{\"errors\":[\"NO_ADDRESS\"]}");
            return;
        }
        JSONArray params = new JSONArray();
        for (Map.Entry<String, String> part : AddressParser.parse(address).entrySet()) {
            params.put(new JSONObject().put("param", part.getKey()).put("value", part.getValue()));
        }
        send(exchange, 200, new JSONObject().put("params", params).toString());
    }

    /**
     * The one place found for a text is that text as an address; its id is the text encoded, and
     * its details are the text split into address parts.
     */
    private void servePlaces(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(("/" + MAPS_HOST + "/maps/api/place").length());
        Map<String, String> query = StubIO.query(exchange.getRequestURI().getRawQuery());
        try {
            // No API key is asked for here, while the maps web service refuses a request without a
            // valid key.
            if ("/textsearch/json".equals(path) && query.containsKey("query")) {
                String text = query.get("query").trim();
                JSONArray results = new JSONArray();
                if (!AddressParser.parse(text).isEmpty()) {
                    // The text itself is the only result, found whenever the parser gets any field
                    // from it; the maps service searches its place data and can return several
                    // places, each with an opaque id.
                    results.put(new JSONObject().put("place_id", placeId(text)).put("formatted_address", text));
                }
                send(exchange, 200, new JSONObject().put("results", results)
                        .put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").toString());
            } else if ("/autocomplete/json".equals(path) && query.containsKey("input")) {
                String text = query.get("input").trim();
                JSONArray predictions = new JSONArray();
                if (!AddressParser.parse(text).isEmpty()) {
                    int comma = text.indexOf(',');
                    JSONObject formatting = new JSONObject()
                            .put("main_text", comma < 0 ? text : text.substring(0, comma).trim())
                            .put("secondary_text", comma < 0 ? "" : text.substring(comma + 1).trim());
                    predictions.put(new JSONObject().put("description", text).put("place_id", placeId(text))
                            .put("structured_formatting", formatting));
                }
                send(exchange, 200, new JSONObject().put("predictions", predictions)
                        .put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").toString());
            } else if ("/details/json".equals(path) && query.containsKey("placeid")) {
                String text = new String(Base64.getUrlDecoder().decode(query.get("placeid")), StandardCharsets.UTF_8);
                JSONArray components = new JSONArray();
                for (Map.Entry<String, String> part : AddressParser.parse(text).entrySet()) {
                    String type = PLACE_TYPES.get(part.getKey());
                    if (type != null) {
                        // Short and long names are the same text and each part has one type,
                        // whereas the maps service gives abbreviated short names, such as state
                        // codes, and often several types.
                        components.put(new JSONObject().put("long_name", part.getValue())
                                .put("short_name", part.getValue()).put("types", new JSONArray().put(type)));
                    }
                }
                JSONObject result = new JSONObject().put("address_components", components).put("formatted_address", text);
                send(exchange, 200, new JSONObject().put("result", result).put("status", "OK").toString());
            } else {
                // HTTP 400 here, while the maps web service answers a bad request with HTTP 200
                // and INVALID_REQUEST as the body's status.
                send(exchange, 400, "{\"status\":\"INVALID_REQUEST\"}");
            }
        } catch (IllegalArgumentException | JSONException e) {
            send(exchange, 400, "{\"status\":\"INVALID_REQUEST\"}");
        }
    }

    private static String placeId(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The service's "add subscriber" call: HTTP Basic with the account key, the subscriber as
     * JSON, answered 201 with the e-mail address as a JSON string.
     */
    private void serveSubscribe(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Basic header passes, unlike the mailing-list service, which checks the key inside
        // it.
        if (authorization == null || !authorization.startsWith("Basic ")) {
            send(exchange, 401, "{\"Code\":50,\"Message\":\"Must supply a valid HTTP Basic Authorization header\"}");
            return;
        }
        try {
            JSONObject subscriber = new JSONObject(read(exchange));
            // Any EmailAddress string is taken and any list id in the path is accepted, whereas
            // the mailing-list service rejects an invalid address or an unknown list.
            String email = subscriber.getString("EmailAddress");
            record(MAILING_LIST_HOST + exchange.getRequestURI().getPath().substring(MAILING_LIST_HOST.length() + 1), subscriber);
            send(exchange, 201, JSONObject.quote(email));
        } catch (JSONException e) {
            send(exchange, 400, "{\"Code\":1,\"Message\":\"Invalid Email Address\"}");
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return StubIO.readText(in);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
