package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for Capacitor's BridgeActivity (com.capacitorjs:core is not served here): creates the
 * WebView, the Bridge and its config, shows the WebView and loads the server URL, as Capacitor does.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(new WebView(this), new CapConfig(this));
        setContentView(bridge.getWebView());
        String serverUrl = bridge.getConfig().getServerUrl();
        if (serverUrl != null) {
            bridge.getWebView().loadUrl(serverUrl);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
