package app.compat;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/** Stand-in for androidx.webkit's WebViewProviderFactory. */
public interface ProviderFactory {
    String[] getFeatures();

    ProxyControllerBoundaryInterface getProxyController();

    WebViewProviderBoundaryInterface createWebView(WebView webView);
}
