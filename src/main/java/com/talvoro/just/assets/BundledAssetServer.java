package com.talvoro.just.assets;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/** Answers GETs for the app host from the APK assets' www/ folder; anything else goes to the network. */
final class BundledAssetServer implements AssetServer {

    private static final String ASSET_ROOT = "www";

    private final Context context;
    private final String host;

    BundledAssetServer(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    @Nullable
    @Override
    public WebResourceResponse serve(@NonNull WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !host.equalsIgnoreCase(url.getHost())) return null;
        String path = url.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) path = "/index.html";
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        try {
            return new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension), null,
                    200, "OK", null, context.getAssets().open(ASSET_ROOT + path));
        } catch (IOException notBundled) {
            return null;
        }
    }
}
