package com.getcapacitor;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Stand-in for Capacitor's CapConfig: server.url from assets/capacitor.config.json. */
public class CapConfig {
    private final String serverUrl;

    public CapConfig(Context context) {
        String url = null;
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            JSONObject server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("server");
            url = server == null ? null : server.optString("url", null);
        } catch (Exception ignored) {
            // no config: Capacitor serves its bundled web app instead
        }
        serverUrl = url;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
