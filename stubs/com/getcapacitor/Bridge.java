package com.getcapacitor;

import android.webkit.WebView;

/** Stand-in for Capacitor's Bridge: the app's WebView and its config. */
public class Bridge {
    private final WebView webView;
    private final CapConfig config;

    public Bridge(WebView webView, CapConfig config) {
        this.webView = webView;
        this.config = config;
    }

    public WebView getWebView() {
        return webView;
    }

    public CapConfig getConfig() {
        return config;
    }
}
