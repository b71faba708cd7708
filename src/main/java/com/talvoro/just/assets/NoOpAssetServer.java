package com.talvoro.just.assets;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Used when bundled-asset serving is unavailable; always defers to the network. */
final class NoOpAssetServer implements AssetServer {

    /**
     * Stateless, so one shared instance serves every caller; the private constructor keeps it the
     * only one.
     */
    static final NoOpAssetServer INSTANCE = new NoOpAssetServer();

    private NoOpAssetServer() {}

    @Nullable
    @Override
    public WebResourceResponse serve(@NonNull WebResourceRequest request) {
        return null;
    }
}
