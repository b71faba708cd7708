package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

/** Stand-in for Chromium's support_lib_boundary WebViewProviderFactoryBoundaryInterface. */
public interface WebViewProviderFactoryBoundaryInterface {
    String[] getSupportedFeatures();

    InvocationHandler getProxyController();

    InvocationHandler createWebView(WebView webView);
}
