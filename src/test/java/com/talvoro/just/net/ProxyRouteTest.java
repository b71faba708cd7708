package com.talvoro.just.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.talvoro.just.TestApp;

import java.io.OutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.chromium.support_lib_glue.WebViewGlue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProxyRouteTest {
    static final String SERVER_URL = "https://helix.talvoro.com";
    private final Context app = RuntimeEnvironment.getApplication();
    private final AtomicInteger readyRuns = new AtomicInteger();
    private final List<String> glueFeatures = new ArrayList<>(WebViewGlue.features);
    private ProxyNetworkRouter router;

    @After
    public void tearDown() {
        if (router != null) router.shutdown();
        TestApp.settings.clear();
        WebViewGlue.features.clear();
        WebViewGlue.features.addAll(glueFeatures);
    }

    private ProxyNetworkRouter engaged() {
        router = (ProxyNetworkRouter) NetworkRouter.create(app, SERVER_URL);
        router.engage(readyRuns::incrementAndGet);
        router.engage(readyRuns::incrementAndGet);
        TestApp.runMainUntil(() -> readyRuns.get() == 2);
        return router;
    }

    private static int proxyPort() {
        return Integer.parseInt(WebViewGlue.proxyController.rules[0][1].split(":")[1]);
    }

    /** Sends a request head through the local proxy; returns the status line of its answer. */
    private static String send(Socket client, String head) throws Exception {
        client.getOutputStream().write((head + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        return LocalProxyServer.readLine(client.getInputStream());
    }

    /** Nothing serves the port: it refuses, or closes unanswered what its closing listener still took in. */
    private static void assertStopped(int port) throws IOException {
        try (Socket probe = new Socket("127.0.0.1", port)) {
            probe.setSoTimeout(2000);
            assertEquals(-1, probe.getInputStream().read());
        } catch (SocketException refusedOrReset) {
            // not listening
        }
    }

    @Test
    public void routeIsProxiedOnlyWithEverythingItNeeds() {
        assertTrue(NetworkRouter.create(app, SERVER_URL).isActive());
        assertFalse(NetworkRouter.create(app, "no url").isActive());
        TestApp.settings.put("resolution_strategies", new String[] {"carrier-pigeon", " "});
        assertFalse(NetworkRouter.create(app, SERVER_URL).isActive());
        TestApp.settings.put("resolution_enabled", false);
        TestApp.settings.remove("resolution_strategies");
        assertFalse(NetworkRouter.create(app, SERVER_URL).isActive());
        TestApp.settings.clear();
        WebViewGlue.features.remove("PROXY_OVERRIDE");
        assertFalse(NetworkRouter.create(app, SERVER_URL).isActive());
    }

    @Test
    public void engagementAppliesOverrideAndRunsEachPendingCallbackOnce() {
        engaged();
        assertArrayEquals(new String[] {"*", "127.0.0.1:" + proxyPort()}, WebViewGlue.proxyController.rules[0]);
        assertArrayEquals(new String[] {"helix.talvoro.com", "talvoro.com", "*.talvoro.com"},
                WebViewGlue.proxyController.bypassRules);
        assertTrue(WebViewGlue.proxyController.reverseBypass);
        router.engage(readyRuns::incrementAndGet); // already READY: runs at once
        TestApp.runMainUntil(() -> readyRuns.get() == 3);
        assertEquals(3, readyRuns.get());
        router.shutdown();

        TestApp.settings.put("proxy_host_patterns", new String[] {"*.helix.test", " "});
        readyRuns.set(0);
        engaged();
        assertArrayEquals(new String[] {"*.helix.test"}, WebViewGlue.proxyController.bypassRules);
        router.shutdown();

        WebViewGlue.features.remove("PROXY_OVERRIDE_REVERSE_BYPASS");
        readyRuns.set(0);
        engaged();
        assertEquals(0, WebViewGlue.proxyController.bypassRules.length);
        assertFalse(WebViewGlue.proxyController.reverseBypass);
    }

    @Test
    public void proxyTunnelsConnectToResolvedUpstream() throws Exception {
        TestApp.settings.put("resolution_strategies", new String[] {"pinned"});
        TestApp.settings.put("pinned_ips", new String[] {"127.0.0.2"});
        TestApp.settings.put("validate_tls", false);
        ServerSocket upstream = new ServerSocket(443, 5, InetAddress.getByName("127.0.0.2"));
        Thread echo = new Thread(() -> {
            try (Socket s = upstream.accept()) {
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (Exception ignored) {
            }
        });
        echo.start();
        engaged();
        try (Socket client = new Socket("127.0.0.1", proxyPort())) {
            assertEquals("HTTP/1.1 200 Connection Established",
                    send(client, "CONNECT helix.talvoro.com:443 HTTP/1.1\r\nHost: helix.talvoro.com:443"));
            assertEquals("", LocalProxyServer.readLine(client.getInputStream()));
            OutputStream out = client.getOutputStream();
            out.write("ping\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("ping", LocalProxyServer.readLine(client.getInputStream()));
        }
        echo.join(5000);
        upstream.close();
        try (Socket client = new Socket("127.0.0.1", proxyPort())) {
            assertEquals("HTTP/1.1 502 Bad Gateway", send(client, "CONNECT helix.talvoro.com:443 HTTP/1.1"));
        }
        try (Socket client = new Socket("127.0.0.1", proxyPort())) {
            assertEquals("HTTP/1.1 403 Forbidden", send(client, "CONNECT example.org:443 HTTP/1.1"));
        }
        try (Socket client = new Socket("127.0.0.1", proxyPort())) {
            assertEquals("HTTP/1.1 501 Not Implemented", send(client, "GET http://helix.talvoro.com/ HTTP/1.1"));
        }
    }

    @Test
    public void shutdownClearsOverrideAndStopsProxy() throws Exception {
        engaged();
        int port = proxyPort();
        router.shutdown();
        assertNull(WebViewGlue.proxyController.rules);
        assertStopped(port);

        // an engagement that completes after shutdown tears itself down and registers nothing
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        router = (ProxyNetworkRouter) NetworkRouter.create(app, SERVER_URL);
        TestApp.runMainUntil(() -> true);
        readyRuns.set(0);
        router.engage(readyRuns::incrementAndGet);
        Shadow.<ShadowPausedLooper>extract(Looper.getMainLooper()).poll(5000); // override applied, completion queued
        int latePort = proxyPort();
        router.shutdown();
        TestApp.runMainUntil(() -> true);
        assertEquals(0, readyRuns.get());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertStopped(latePort);
    }

    @Test
    public void defaultNetworkChangeInvalidatesResolver() {
        engaged();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        AtomicLong epoch = ReflectionHelpers.getField(ProxyNetworkRouter.getResolver(router), "networkEpoch");
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
            callback.onLost(null);
        }
        assertEquals(2, epoch.get());
    }
}
