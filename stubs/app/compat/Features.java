package app.compat;

import androidx.webkit.WebViewFeature;

/** Stand-in for androidx.webkit's WebViewFeatureInternal entries that CompatDelegate checks. */
public final class Features {
    public static final Features messagePayload = new Features("WEB_MESSAGE_ARRAY_BUFFER");
    public static final Features proxyOverride = new Features("PROXY_OVERRIDE");
    public static final Features proxyOverrideReverseBypass = new Features("PROXY_OVERRIDE_REVERSE_BYPASS");

    private final String name;

    private Features(String name) {
        this.name = name;
    }

    public boolean isSupported() {
        return WebViewFeature.isFeatureSupported(name);
    }
}
