package com.talvoro.just;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.talvoro.just.assets.AssetServer;
import com.talvoro.just.net.NetworkRouter;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    /** Offline fallback page bundled in the APK assets. */
    private static final String OFFLINE_URL = "file:///android_asset/www/offline.html";

    /** Directory name of the legacy dynamic-asset cache that is removed on launch. */
    private static final String LEGACY_CACHE_DIR_NAME = "static-resources";

    private AssetServer assetServer;
    private NetworkRouter networkRouter;
    private String serverUrl;

    // Last-applied safe-area insets (px). Cached so onPageFinished can re-push them.
    private int lastSafeTopPx = 0;
    private int lastSafeBottomPx = 0;

    /**
     * Deletes the legacy dynamic-asset cache directory, if present, on a
     * daemon thread so it never delays launch.
     */
    private void cleanupLegacyCache() {
        final File cacheDir = new File(getCacheDir(), LEGACY_CACHE_DIR_NAME);
        if (!cacheDir.exists()) return;
        Thread cleaner = new Thread(() -> {
            deleteRecursively(cacheDir);
            Log.i(TAG, "Removed legacy dynamic asset cache");
        }, "legacy-cache-cleanup");
        cleaner.setDaemon(true);
        cleaner.start();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Could not delete " + file.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Let the content draw behind the system bars.
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Fully transparent bars — the WebView content area provides all chrome.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        cleanupLegacyCache();

        try {
            serverUrl = getBridge().getConfig().getServerUrl();
        } catch (Exception e) {
            Log.e(TAG, "Could not read server URL from config", e);
            serverUrl = null;
        }
        networkRouter = NetworkRouter.create(this, serverUrl);
        assetServer = AssetServer.create(this, serverUrl);
        WebView webView = getBridge().getWebView();
        webView.setWebViewClient(new CustomWebViewClient(getBridge()));
        WebSettings webSettings = webView.getSettings();

        // Transparent initial background.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Mirror the system-bar insets to the WebView as CSS vars (see pushSafeAreaToWebView).
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            try {
                Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                lastSafeTopPx = Math.max(0, sb.top);
                lastSafeBottomPx = Math.max(0, sb.bottom);
                pushSafeAreaToWebView(webView, lastSafeTopPx, lastSafeBottomPx);
            } catch (Exception e) {
                Log.e(TAG, "Failed to apply insets", e);
            }
            // Return the original insets unconsumed so other listeners still receive them.
            return insets;
        });

        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidBridge");
        // Enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Rendering settings
        webSettings.setOffscreenPreRaster(true);
        webView.setLayerType(View.LAYER_TYPE_NONE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        }

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setTextZoom(100);
        webSettings.setDatabaseEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Persist session cookies to disk so login state survives force-kills.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.flush();

        // Block mixed content
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Remote WebView debugging stays off
        WebView.setWebContentsDebuggingEnabled(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Create notification channel
        createNotificationChannel();

        // Navigate to the remote app — or to the offline page when there is no
        // network at launch.
        startInitialNavigation();
    }

    @Override
    public void onPause() {
        super.onPause();
        getBridge().getWebView().onPause();
        getBridge().getWebView().pauseTimers();
        // Force-flush cookies so login state is persisted before backgrounding
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

    @Override
    public void onResume() {
        super.onResume();
        getBridge().getWebView().onResume();
        getBridge().getWebView().resumeTimers();
    }

    @Override
    public void onDestroy() {
        if (networkRouter != null) networkRouter.shutdown();
        // Final cookie flush to minimize loss risk
        CookieManager.getInstance().flush();
        super.onDestroy();
    }

    /**
     * Interface for JavaScript to access native functionality
     */
    public class WebAppInterface {
        Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Get basic app information for debugging/analytics
         *
         * @return JSON string with app information
         */
        @JavascriptInterface
        public String getNativeAppInfo() {
            try {
                JSONObject appInfo = new JSONObject();
                appInfo.put("branch", BuildConfig.APP_BRANCH);
                appInfo.put("environment", BuildConfig.APP_ENVIRONMENT);
                appInfo.put("customVersion", BuildConfig.CUSTOM_VERSION);
                appInfo.put("buildDate", BuildConfig.BUILD_DATE);
                appInfo.put("isDebugBuild", BuildConfig.IS_DEBUG_BUILD);
                appInfo.put("versionName", BuildConfig.VERSION_NAME);
                appInfo.put("versionCode", BuildConfig.VERSION_CODE);
                appInfo.put("applicationId", BuildConfig.APPLICATION_ID);
                appInfo.put("distributionStore", BuildConfig.DISTRIBUTION_STORE);
                appInfo.put("platform", "android");
                appInfo.put("buildType", BuildConfig.BUILD_TYPE);

                return appInfo.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Error creating native app info JSON", e);
                return "{}";
            }
        }

        /**
         * Get specific configuration value from build config
         *
         * @param key Configuration key to retrieve
         * @return Configuration value as string, empty string if key not found
         */
        @JavascriptInterface
        public String getNativeConfigValue(String key) {
            switch (key) {
                case "branch":
                    return BuildConfig.APP_BRANCH;
                case "environment":
                    return BuildConfig.APP_ENVIRONMENT;
                case "customVersion":
                    return BuildConfig.CUSTOM_VERSION;
                case "buildDate":
                    return BuildConfig.BUILD_DATE;
                case "isDebugBuild":
                    return String.valueOf(BuildConfig.IS_DEBUG_BUILD);
                case "versionName":
                    return BuildConfig.VERSION_NAME;
                case "versionCode":
                    return String.valueOf(BuildConfig.VERSION_CODE);
                case "applicationId":
                    return BuildConfig.APPLICATION_ID;
                case "distributionStore":
                    return BuildConfig.DISTRIBUTION_STORE;
                default:
                    return "";
            }
        }

        /**
         * Retry button on the offline page. Shows a toast when still offline;
         * otherwise resets the router and loads the server URL once it is engaged.
         */
        @JavascriptInterface
        public void retryConnection() {
            if (!isNetworkAvailable()) {
                runOnUiThread(() -> Toast.makeText(mContext,
                        getString(AppResources.string.still_offline_message),
                        Toast.LENGTH_SHORT).show());
                return;
            }
            networkRouter.resetForRetry();
            networkRouter.engage(() ->
                    getBridge().getWebView().loadUrl(networkRouter.getServerUrl()));
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel = new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_HIGH);

            defaultChannel.setDescription("General notifications");
            defaultChannel.enableLights(true);
            defaultChannel.enableVibration(true);


            int soundResId = getResources().getIdentifier("correct_answer", "raw", getPackageName());
            if (soundResId != 0) {
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + soundResId);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                defaultChannel.setSound(soundUri, audioAttributes);
                }

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(defaultChannel);
            }
        }
    }

    /**
     * Mirror the system-bar insets to the WebView as CSS custom properties
     * (--safe-top, --safe-bottom) on :root. Values are converted to integer
     * CSS px and floored at 0.
     */
    private void pushSafeAreaToWebView(WebView webView, int topPx, int bottomPx) {
        if (webView == null) return;
        final float density = webView.getResources().getDisplayMetrics().density;
        final int safeTop = Math.max(0, Math.round(topPx / density));
        final int safeBottom = Math.max(0, Math.round(bottomPx / density));
        final String js =
            "(function(){try{var r=document.documentElement;" +
            "r.style.setProperty('--safe-top','" + safeTop + "px');" +
            "r.style.setProperty('--safe-bottom','" + safeBottom + "px');}catch(e){}})();";
        // Schedule on the WebView's message loop so we never call
        // evaluateJavascript off the UI thread.
        webView.post(() -> {
            try { webView.evaluateJavascript(js, null); }
            catch (Exception e) { Log.e(TAG, "evaluateJavascript failed", e); }
        });
    }

    /** True if the active network has a wifi, cellular or ethernet transport. */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /** The entry decision, made once at launch. */
    private void startInitialNavigation() {
        WebView webView = getBridge().getWebView();
        if (!isNetworkAvailable()) {
            webView.loadUrl(OFFLINE_URL);
            return;
        }
        if (networkRouter == null || !networkRouter.isActive()) {
            return;
        }
        // Park on a blank page until the router is engaged, then load the server URL.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        networkRouter.engage(() -> webView.loadUrl(networkRouter.getServerUrl()));
    }

    /**
     * Main-frame load failure: reload the server URL when the router asks for
     * it, otherwise show the offline page.
     */
    private void handleMainFrameNetworkError(WebView webView) {
        if (!isNetworkAvailable()) {
            webView.loadUrl(OFFLINE_URL);
            return;
        }
        NetworkRouter router = networkRouter;
        if (router == null || router.onMainFrameError() != NetworkRouter.ErrorAction.RELOAD) {
            webView.loadUrl(OFFLINE_URL);
            return;
        }
        webView.loadUrl(router.getServerUrl());
    }

    public class CustomWebViewClient extends BridgeWebViewClient {
        /**
         * Whether the in-flight navigation's main-frame load has already failed.
         * onPageFinished then does not report the app as loaded; onPageStarted
         * resets it.
         */
        private volatile boolean mainFrameErrored = false;

        public CustomWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            WebResourceResponse r = assetServer.serve(request);
            return (r != null) ? r : super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mainFrameErrored = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Re-apply the safe-area CSS vars once the page has loaded.
            pushSafeAreaToWebView(view, lastSafeTopPx, lastSafeBottomPx);
            // Only a main-frame load that did not fail counts as the app being
            // loaded; file:// pages and about:blank do not.
            boolean loadSucceeded = !mainFrameErrored
                    && url != null
                    && !url.startsWith("file://")
                    && !"about:blank".equals(url);
            if (networkRouter != null && loadSucceeded) {
                networkRouter.onAppLoaded();
            }
        }

        // Only main-frame loads get recovery behavior; sub-resource failures
        // (favicon, image, script) are ignored.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) return;
            CharSequence desc = error.getDescription();
            // ERR_ABORTED: the navigation was cancelled, e.g. by a newer load.
            // It is marked as failed but triggers no recovery.
            if (desc != null && "net::ERR_ABORTED".contentEquals(desc)) {
                mainFrameErrored = true;
                return;
            }
            Log.e(TAG, "Main frame load error: " + error.getErrorCode());
            mainFrameErrored = true;
            runOnUiThread(() -> handleMainFrameNetworkError(view));
        }

        /**
         * HTTP error status on the main frame: fall back to the offline page.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (!request.isForMainFrame()) {
                return;
            }
            Log.e(TAG, "Main frame HTTP error: " + errorResponse.getStatusCode());
            mainFrameErrored = true;
            runOnUiThread(() -> view.loadUrl(OFFLINE_URL));
        }
    }
}
