package com.talvoro.just.assets;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvoro.just.AppResources;
import com.talvoro.just.net.NetworkRouter;

/**
 * Serves the app's web assets bundled in the APK to the WebView.
 */
public interface AssetServer {

    /**
     * @return a response for a request that should be answered from the bundled
     *         assets, or null to let the WebView load it from the network.
     */
    @Nullable
    WebResourceResponse serve(@NonNull WebResourceRequest request);

    /**
     * Creates the bundled-asset server, or a no-op when serving is disabled
     * (the {@code asset_serving_enabled} resource flag) or no host can be derived.
     */
    @NonNull
    static AssetServer create(@NonNull Context context, @Nullable String serverUrl) {
        boolean enabled = context.getResources().getBoolean(AppResources.bool.asset_serving_enabled);
        String host = NetworkRouter.deriveHost(serverUrl);
        // Either condition alone falls back to the shared no-op instance, whose serve() always
        // returns null, so every request goes to the network.
        if (!enabled || host == null) return NoOpAssetServer.INSTANCE;
        // Passes the application context rather than the caller's, so the server never holds a
        // short-lived context such as an Activity.
        return new BundledAssetServer(context.getApplicationContext(), host);
    }
}
