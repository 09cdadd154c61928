package com.welvarel.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvarel.stubserver.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in backend on a free local port, points the app at it, and waits for Volley's
 * answers, which arrive on the main looper, moving the app's clock on with real time.
 */
public final class TestServer {

    private static StubServer server;

    public static synchronized StubServer start() throws IOException {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("welvarel.server", server.getBaseUrl());
        return server;
    }

    /** The server's answer to a KQL query, as the app receives it. */
    public static String kql(String query) throws Exception {
        URL url = new URL(start().getBaseUrl() + "kql?q=" + URLEncoder.encode(query, "UTF-8").replace("+", "%20"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private TestServer() {
    }
}
