package com.getcapacitor;

import android.webkit.WebViewClient;

/** Stand-in for Capacitor's BridgeWebViewClient: a WebViewClient bound to the Bridge. */
public class BridgeWebViewClient extends WebViewClient {
    protected final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }
}
