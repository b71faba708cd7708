package com.talvoro.just;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvoro.just.assets.AssetServer;

import java.io.File;
import java.lang.reflect.Proxy;

import org.chromium.support_lib_glue.WebViewGlue;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SERVER_URL = "https://helix.talvoro.com";
    static final String OFFLINE_URL = "file:///android_asset/www/offline.html";
    static final String[] CONFIG_KEYS = {"branch", "environment", "customVersion", "buildDate", "isDebugBuild",
            "versionName", "versionCode", "applicationId", "distributionStore"};
    static final Object[] CONFIG_VALUES = {BuildConfig.APP_BRANCH, BuildConfig.APP_ENVIRONMENT,
            BuildConfig.CUSTOM_VERSION, BuildConfig.BUILD_DATE, BuildConfig.IS_DEBUG_BUILD, BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE, BuildConfig.APPLICATION_ID, BuildConfig.DISTRIBUTION_STORE};

    private final ConnectivityManager connectivity = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final android.net.NetworkInfo onlineInfo = connectivity.getActiveNetworkInfo();
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        TestApp.settings.clear();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // let the route settle, so that no engagement outlives the test
        TestApp.runMainUntil(() -> SERVER_URL.equals(lastUrl()) || OFFLINE_URL.equals(lastUrl()));
        return controller.get();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void awaitUrl(String url) {
        TestApp.runMainUntil(() -> url.equals(lastUrl()));
        assertEquals(url, lastUrl());
    }

    private void setOnline(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? onlineInfo : null);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, m, args) -> switch (m.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "isForMainFrame" -> mainFrame;
                    case "getMethod" -> method;
                    default -> null;
                });
    }

    private void failMainFrame(String description) {
        client().onReceivedError(webView, request(SERVER_URL, true, "GET"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        });
    }

    @Test
    public void proxiedLaunchParksOnBlankThenLoadsServerUrl() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        webView = controller.get().getBridge().getWebView();
        assertEquals("about:blank", lastUrl());
        controller.start().resume().visible();
        awaitUrl(SERVER_URL);
    }

    @Test
    public void launchDeletesLegacyCache() throws Exception {
        File nested = new File(RuntimeEnvironment.getApplication().getCacheDir(), "static-resources/nested");
        assertTrue(nested.mkdirs() && new File(nested, "app.js").createNewFile());
        launch();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("legacy-cache-cleanup")) thread.join(5000);
        }
        assertFalse(nested.getParentFile().exists());
    }

    @Test
    public void launchCreatesNotificationChannel() {
        MainActivity activity = launch();
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("default");
        assertEquals("General notifications", channel.getDescription());
        assertTrue(channel.shouldShowLights());
        assertTrue(channel.shouldVibrate());
        assertEquals(Uri.parse("android.resource://com.talvoro.just/" + AppResources.raw.correct_answer), channel.getSound());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsBecomeSafeAreaCssVars() {
        launch();
        webView.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 96)).build());
        TestApp.runMainUntil(() -> true);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'--safe-top','24px'") && js.contains("'--safe-bottom','48px'"));
        webView.evaluateJavascript("page()", null);
        client().onPageFinished(webView, SERVER_URL);
        TestApp.runMainUntil(() -> true);
        assertEquals(js, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void windowIsEdgeToEdgeWithTransparentBars() {
        Window window = launch().getWindow();
        assertFalse(ReflectionHelpers.<Boolean>getField(window, "mDecorFitsSystemWindows"));
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
    }

    @Test
    public void nativeAppInfoHasEveryBuildConfigField() throws Exception {
        launch();
        JSONObject info = new JSONObject(bridge().getNativeAppInfo());
        for (int i = 0; i < CONFIG_KEYS.length; i++) {
            assertEquals(String.valueOf(CONFIG_VALUES[i]), info.get(CONFIG_KEYS[i]).toString());
        }
        assertEquals("android", info.get("platform"));
        assertEquals(BuildConfig.BUILD_TYPE, info.get("buildType"));
    }

    @Test
    public void nativeConfigValueByKey() {
        launch();
        for (int i = 0; i < CONFIG_KEYS.length; i++) {
            assertEquals(String.valueOf(CONFIG_VALUES[i]), bridge().getNativeConfigValue(CONFIG_KEYS[i]));
        }
        assertEquals("", bridge().getNativeConfigValue("apiKey"));
    }

    @Test
    public void retryToastsWhileOfflineAndLoadsServerUrlOnceOnline() {
        setOnline(false);
        MainActivity activity = launch();
        assertEquals(OFFLINE_URL, lastUrl());
        bridge().retryConnection();
        TestApp.runMainUntil(() -> true);
        assertEquals(activity.getString(AppResources.string.still_offline_message), ShadowToast.getTextOfLatestToast());
        assertEquals(OFFLINE_URL, lastUrl());
        setOnline(true);
        bridge().retryConnection();
        awaitUrl(SERVER_URL);
    }

    @Test
    public void mainFrameErrorsOnDirectRouteShowOfflinePage() {
        TestApp.settings.put("resolution_enabled", false);
        launch();
        assertEquals(SERVER_URL, lastUrl()); // the direct route keeps Capacitor's own load
        client().onReceivedError(webView, request(SERVER_URL + "/icon.png", false, "GET"), null);
        failMainFrame("net::ERR_ABORTED");
        assertEquals(SERVER_URL, lastUrl());
        failMainFrame("net::ERR_CONNECTION_RESET");
        assertEquals(OFFLINE_URL, lastUrl());
        webView.loadUrl(SERVER_URL);
        client().onReceivedHttpError(webView, request(SERVER_URL, true, "GET"),
                new WebResourceResponse("text/html", null, 502, "Bad Gateway", null, null));
        assertEquals(OFFLINE_URL, lastUrl());
    }

    @Test
    public void proxiedMainFrameErrorReloadsUpToRescueLimit() {
        TestApp.settings.put("max_rescue_attempts", 1);
        launch();
        assertEquals(SERVER_URL, lastUrl());
        webView.loadUrl("about:blank");
        failMainFrame("net::ERR_CONNECTION_RESET");
        assertEquals(SERVER_URL, lastUrl());
        failMainFrame("net::ERR_CONNECTION_RESET");
        assertEquals(OFFLINE_URL, lastUrl());
        client().onPageFinished(webView, OFFLINE_URL); // a file:// page does not count as loaded
        failMainFrame("net::ERR_CONNECTION_RESET");
        assertEquals(OFFLINE_URL, lastUrl());
        client().onPageStarted(webView, SERVER_URL, null);
        client().onPageFinished(webView, SERVER_URL); // the app loaded: the rescue count starts again
        failMainFrame("net::ERR_CONNECTION_RESET");
        assertEquals(SERVER_URL, lastUrl());
        client().onPageStarted(webView, SERVER_URL, null);
        failMainFrame("net::ERR_ABORTED"); // a failed load, even aborted, does not reset the count
        client().onPageFinished(webView, SERVER_URL);
        webView.loadUrl("about:blank");
        failMainFrame("net::ERR_CONNECTION_RESET");
        assertEquals(OFFLINE_URL, lastUrl());
        client().onPageFinished(webView, SERVER_URL);
        setOnline(false);
        failMainFrame("net::ERR_INTERNET_DISCONNECTED");
        assertEquals(OFFLINE_URL, lastUrl());
    }

    @Test
    public void lifecyclePausesWebViewAndDestroyShutsRouterDown() {
        launch();
        assertEquals(SERVER_URL, lastUrl());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.stop().destroy();
        controller = null;
        assertNull(WebViewGlue.proxyController.rules);
    }

    @Test
    public void bundledAssetIsServedForAppHost() throws Exception {
        MainActivity activity = launch();
        WebResourceResponse response = client().shouldInterceptRequest(webView,
                request(SERVER_URL + "/offline.html", true, "GET"));
        assertEquals("text/html", response.getMimeType());
        assertEquals(200, response.getStatusCode());
        assertArrayEquals(activity.getAssets().open("www/offline.html").readAllBytes(), response.getData().readAllBytes());
    }

    @Test
    public void otherRequestsGoToNetwork() {
        launch();
        assertNull(client().shouldInterceptRequest(webView, request(SERVER_URL + "/missing.js", true, "GET")));
        assertNull(client().shouldInterceptRequest(webView, request("https://cdn.example.org/offline.html", true, "GET")));
        assertNull(client().shouldInterceptRequest(webView, request(SERVER_URL + "/offline.html", true, "POST")));
        WebResourceRequest bundled = request(SERVER_URL + "/offline.html", true, "GET");
        Context app = RuntimeEnvironment.getApplication();
        assertNull(AssetServer.create(app, "not a url").serve(bundled));
        TestApp.settings.put("asset_serving_enabled", false);
        assertNull(AssetServer.create(app, SERVER_URL).serve(bundled));
    }
}
