package androidx.webkit;

import java.util.Arrays;

import app.compat.FactoryHolder;

/** Stand-in for androidx.webkit's WebViewFeature: a feature is supported when the WebView lists it. */
public final class WebViewFeature {
    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return Arrays.asList(FactoryHolder.factory.getFeatures()).contains(feature);
    }
}
