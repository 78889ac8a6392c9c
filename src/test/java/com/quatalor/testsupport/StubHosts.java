package com.quatalor.testsupport;

import com.quatalor.stubserver.ApiStub;
import com.quatalor.stubserver.CloudStorageStub;
import com.quatalor.stubserver.CrashReportStub;
import com.quatalor.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

/**
 * Sends the http/https requests for the code's fixed hosts to the local {@link StubServer}:
 * https://host/path becomes http://127.0.0.1:port/host/path. Other URLs keep the JDK's handlers.
 *
 * The URL handler factory can be set once per JVM, while Robolectric loads this class again in each
 * sandbox. So the first class installs it, and every copy finds the server's port in a system property.
 */
public final class StubHosts {

    /** The fixed hosts the code calls and the stub server answers. */
    static final List<String> HOSTS = Arrays.asList(
            StubServer.SCHEMA_HOST, StubServer.WIDGET_HOST, ApiStub.API_HOST, ApiStub.MAPS_HOST,
            ApiStub.MAILING_LIST_HOST, CloudStorageStub.AUTH_HOST, CloudStorageStub.CONTENT_HOST,
            CrashReportStub.NOTIFY_HOST, CrashReportStub.SESSIONS_HOST);

    private static final String PORT_PROPERTY = "quatalor.stubserver.port";
    private static final String INSTALLED_PROPERTY = "quatalor.stubhosts.installed";

    private StubHosts() {
    }

    /**
     * Starts a stub server on the project's files and points the fixed hosts at it.
     * The caller stops the server.
     */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer(new File(System.getProperty("user.dir")));
        server.start();
        install();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getPort()));
        return server;
    }

    private static synchronized void install() throws MalformedURLException {
        if (System.getProperty(INSTALLED_PROPERTY) != null) {
            return;
        }
        // URLs made before the factory is set keep the JDK's handlers; new URLs made against them
        // with the same protocol inherit those handlers.
        final URL http = new URL("http://localhost/");
        final URL https = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> {
                if ("http".equals(protocol)) {
                    return new Handler(http, http);
                }
                return "https".equals(protocol) ? new Handler(https, http) : null;
            });
        } catch (Error e) {
            throw new IllegalStateException("another URL handler factory is set", e);
        }
        System.setProperty(INSTALLED_PROPERTY, "true");
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkContext;
        private final URL jdkHttp;

        Handler(URL jdkContext, URL jdkHttp) {
            this.jdkContext = jdkContext;
            this.jdkHttp = jdkHttp;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null || !HOSTS.contains(url.getHost())) {
                return new URL(jdkContext, url.toExternalForm()).openConnection();
            }
            return new URL(jdkHttp, "http://127.0.0.1:" + port + "/" + url.getHost() + url.getFile()).openConnection();
        }
    }
}
