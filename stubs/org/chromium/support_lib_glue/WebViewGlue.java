package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * Stand-in for the device's WebView APK glue (a device part): lists its features, and its one
 * proxy controller keeps the override it was given and runs the listener on the executor.
 */
public final class WebViewGlue implements WebViewProviderFactoryBoundaryInterface {
    public static final List<String> features = new ArrayList<>(Arrays.asList("PROXY_OVERRIDE",
            "PROXY_OVERRIDE_REVERSE_BYPASS", "WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"));
    public static final ProxyController proxyController = new ProxyController();

    @Override
    public String[] getSupportedFeatures() {
        return features.toArray(new String[0]);
    }

    @Override
    public InvocationHandler getProxyController() {
        return handlerFor(proxyController);
    }

    @Override
    public InvocationHandler createWebView(WebView webView) {
        return handlerFor(webView);
    }

    /** Hands each boundary call to the same-named public method of the target. */
    private static InvocationHandler handlerFor(Object target) {
        return (proxy, method, args) ->
                target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
    }

    public static final class ProxyController implements ProxyControllerBoundaryInterface {
        public String[][] rules;
        public String[] bypassRules;
        public boolean reverseBypass;

        @Override
        public void setProxyOverride(String[][] rules, String[] bypassRules, Runnable listener, Executor executor) {
            setProxyOverride(rules, bypassRules, listener, executor, false);
        }

        @Override
        public void setProxyOverride(String[][] rules, String[] bypassRules, Runnable listener, Executor executor,
                boolean reverseBypass) {
            this.rules = rules;
            this.bypassRules = bypassRules;
            this.reverseBypass = reverseBypass;
            executor.execute(listener);
        }

        @Override
        public void clearProxyOverride(Runnable listener, Executor executor) {
            setProxyOverride(null, null, listener, executor, false);
        }
    }
}
