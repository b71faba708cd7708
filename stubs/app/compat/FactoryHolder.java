package app.compat;

import org.chromium.support_lib_glue.WebViewGlue;

/**
 * Stand-in for androidx.webkit's WebViewGlueCommunicator: the provider factory over the WebView's
 * glue, and the one shared proxy controller (its target is fetched on first use).
 */
public final class FactoryHolder {
    public static final ProviderFactory factory = new CompatDelegate(0, new WebViewGlue());
    public static final CompatDelegate proxyController = new CompatDelegate(1, null);

    private FactoryHolder() {}
}
