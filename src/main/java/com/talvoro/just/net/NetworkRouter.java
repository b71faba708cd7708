package com.talvoro.just.net;

import android.content.Context;

import androidx.webkit.WebViewFeature;

import java.net.URL;

/**
     App-wide DNS/routing switchboard.

     Decides once per launch:
       - resolution enabled with strategies, a host in the URL and WebView
         proxy override support -> {@link ProxyNetworkRouter}
       - otherwise              -> {@link DirectNetworkRouter}
*/
public interface NetworkRouter {

    /** What to do after a main-frame error. */
    enum ErrorAction {
        /** Load the page again. */
        RELOAD,
        /** Show the offline page. */
        OFFLINE
    }

    /** URL the WebView should load. */
    String getServerUrl();

    /** Called after the page reports a successful top-level load. */
    void onAppLoaded();

    /** Notifies the router of a main-frame error and returns what to do next. */
    ErrorAction onMainFrameError();

    /** Called before the user retries after a failure. */
    void resetForRetry();

    /** Engages the route; {@code work} is the callback to run. */
    void engage(Runnable work);

    /** True when traffic goes through the local proxy. */
    boolean isActive();

    /** Stops the local proxy server, if any. */
    void shutdown();

    String TAG = NetLog.TAG;

    /** Builds the router for this launch: proxied when resolution is enabled with strategies, the URL has a host and WebView supports proxy override; direct otherwise. */
    static NetworkRouter create(Context context, String originalUrl) {
        // The config is read again on every call, so create should run once per launch.
        NetworkConfig config = NetworkConfig.load(context.getApplicationContext());
        String host = deriveHost(originalUrl);
        // The managed route needs WebView's proxy override feature.
        boolean proxySupported = WebViewFeature.isFeatureSupported("PROXY_OVERRIDE");
        // If any of these conditions fails, the direct route is used.
        if (!config.enabled || config.strategies.isEmpty() || host == null || !proxySupported) {
            NetLog.i("Network resolver DISABLED -> direct route (enabled=" + config.enabled
                    + ", strategies=" + config.strategies + ", host=" + host
                    + ", proxySupported=" + proxySupported + ")");
            return new DirectNetworkRouter(originalUrl);
        }
        NetLog.i("Network resolver ENABLED " + config.strategies + " for host " + host);
        return new ProxyNetworkRouter(context, originalUrl, config, host);
    }

    static String deriveHost(String url) {
        if (url == null) return null;
        try {
            // A URL with no host, or an unparseable one, yields null. The host is lowercased for
            // pattern matching.
            String h = new URL(url).getHost();
            return h == null || h.isEmpty() ? null : h.toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /** Checks a lowercase host against a lowercase pattern: exact or leading-wildcard ({@code *.example.com} also matches the apex). */
    static boolean hostMatches(String host, String pattern) {
        // For "*.example.com", the kept dot makes "a.example.com" match and "badexample.com" fail.
        // substring(2) lets the apex "example.com" match as well.
        if (pattern.startsWith("*.")) {
            return host.endsWith(pattern.substring(1)) || host.equals(pattern.substring(2));
        }
        return host.equals(pattern);
    }
}
