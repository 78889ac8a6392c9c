/*
 * Performs the HTTP request described by a params object and returns its status, reason phrase and
 * body text. It also keeps a process-wide cache of response bodies, keyed by a SHA-256 hash of
 * stable request parts, whose entries expire 30 minutes after they are stored. The task calls
 * getCachedResponse, then execute on a miss, then putCachedResponse after a successful parse. The
 * cache is static and is shared by all threads; Android's LruCache synchronizes its own
 * operations.
 */
package com.quatalor.core.apiclientv2;

import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP exchange of the API client and its in-memory cache of mapping answers.
 */
public final class ConsumerAPIConnectionHelper {

    /**
     * 30 seconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long CACHE_TTL_MS = 30 * 60 * 1000;
    /**
     * With LruCache's default sizing each entry counts as 1, so at most 32 bodies are held and the
     * least recently used one is evicted first.
     */
    private static final LruCache<String, CachedResponse> sCache = new LruCache<>(32);

    private ConsumerAPIConnectionHelper() {
    }

    /**
     * Derived from the form's fields and domain and the developer key only: the rest of a
     * mapping request (fill id, signature, device, profile data) changes on every request.
     */
    public static String getCacheKey(JSONObject params) throws JSONException {
        // A missing location or sdk object yields an empty segment, but a missing "fields" array
        // makes getJSONArray throw JSONException.
        JSONObject location = params.optJSONObject("location");
        JSONObject sdk = params.optJSONObject("sdk");
        // Dev key "k", domain "d" and fields [..] give "k|d|[..]". The same fields in a different
        // order serialize differently and so give a different key.
        String key = (sdk == null ? "" : sdk.optString("dev_key")) + "|"
                + (location == null ? "" : location.optString("domain")) + "|"
                + params.getJSONArray("fields").toString();
        try {
            // 32 digest bytes become 64 lowercase hex characters, two per byte through %02x.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    static String getCachedResponse(String key) {
        CachedResponse cached = sCache.get(key);
        if (cached == null) {
            return null;
        }
        // elapsedRealtime is monotonic and counts deep sleep, so changing the wall clock cannot
        // extend an entry's life. Expired entries are removed only when they are read or evicted.
        if (SystemClock.elapsedRealtime() - cached.time > CACHE_TTL_MS) {
            sCache.remove(key);
            return null;
        }
        return cached.body;
    }

    static void putCachedResponse(String key, String body) {
        // Storing an existing key again replaces its body and restarts its 30-minute age.
        sCache.put(key, new CachedResponse(body, SystemClock.elapsedRealtime()));
    }

    static HttpResult execute(ConsumerAPIClientParams params) throws IOException {
        // A malformed URL or a failure to open the connection surfaces as IOException for the task
        // to catch.
        HttpURLConnection connection = (HttpURLConnection) new URL(params.getUrl()).openConnection();
        try {
            String method = params.getEndpoint().getMethod();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Turns off the platform HTTP cache, so that only the in-memory cache above can answer
            // repeated requests.
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // Custom headers are applied after Accept, so a custom Accept header replaces the
            // default one.
            for (Map.Entry<String, String> header : params.getCustomHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only POST sends a body; any other method sends none, even when endpoint data is set.
            if ("POST".equals(method)) {
                JSONObject data = params.getEndpointData();
                byte[] body = (data == null ? "{}" : data.toString()).getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // Fixed-length mode sends Content-Length as the byte count, e.g. 2 for "{}", and
                // streams the body without buffering it.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Non-2xx answers are read from the error stream, which can be null; read then returns
            // a null body.
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResult(code, connection.getResponseMessage(), read(in));
        } finally {
            // Runs even when reading throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The bytes are collected in 4 KB chunks and decoded as UTF-8 only at the end, so a
            // multi-byte character split across two chunks is not garbled.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Immutable result of one exchange; body may be null when the server sent no readable stream.
     */
    static final class HttpResult {
        final int code;
        final String message;
        final String body;

        HttpResult(int code, String message, String body) {
            this.code = code;
            this.message = message;
            this.body = body;
        }
    }

    /**
     * time is the elapsedRealtime at storing, compared against CACHE_TTL_MS on read.
     */
    private static final class CachedResponse {
        final String body;
        final long time;

        CachedResponse(String body, long time) {
            this.body = body;
            this.time = time;
        }
    }
}
