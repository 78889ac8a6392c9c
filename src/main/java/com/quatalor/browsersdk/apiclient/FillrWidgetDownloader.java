/*
 * Fetches the widget script over HTTP with fixed timeouts, rejects non-2xx statuses and empty
 * bodies, and sniffs the first two bytes to decide whether to unpack gzip before decoding the
 * bytes as UTF-8.
 */
package com.quatalor.browsersdk.apiclient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Downloads the widget script; a gzip body is unpacked.
 */
public final class FillrWidgetDownloader {

    private FillrWidgetDownloader() {
    }

    public static String getContent(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect timeout 15 s, read timeout 30 s; running out of either reaches the caller as an
        // IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("widget download failed with HTTP " + code);
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            in.mark(2);
            // The non-short-circuit & makes both reads run, so exactly two bytes are consumed
            // before the reset.
            boolean gzip = in.read() == 0x1f & in.read() == 0x8b;
            // Rewinds to the mark so that the gzip stream or the plain copy still sees the first
            // two bytes.
            in.reset();
            if (gzip) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            String script = out.toString("UTF-8");
            if (script.isEmpty()) {
                throw new IOException("widget download was empty");
            }
            return script;
        } finally {
            // Runs on success and on every thrown IOException alike.
            connection.disconnect();
        }
    }
}
