package com.capacitorjs.plugins.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.getcapacitor.PluginCall;

/**
 * Stand-in for @capacitor/status-bar's StatusBarPlugin: its main-thread actions on the activity's
 * window.
 */
public class StatusBarPlugin {
    public final Activity activity;

    public StatusBarPlugin(Activity activity) {
        this.activity = activity;
    }

    /** DARK clears light status-bar icons, any other style sets them. */
    public static void setStyle(StatusBarPlugin plugin, String style, PluginCall call) {
        setUiFlag(plugin, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, !"DARK".equals(style));
        call.resolve();
    }

    /** A hex colour, or the call is rejected. */
    public static void setBackgroundColor(StatusBarPlugin plugin, String color, PluginCall call) {
        try {
            plugin.activity.getWindow().setStatusBarColor(Color.parseColor(color));
            call.resolve();
        } catch (IllegalArgumentException e) {
            call.reject("Invalid color provided. Must be a hex string (ex: #ff0000)");
        }
    }

    public static void hide(StatusBarPlugin plugin, PluginCall call) {
        setUiFlag(plugin, View.SYSTEM_UI_FLAG_FULLSCREEN, true);
        call.resolve();
    }

    public static void show(StatusBarPlugin plugin, PluginCall call) {
        setUiFlag(plugin, View.SYSTEM_UI_FLAG_FULLSCREEN, false);
        call.resolve();
    }

    private static void setUiFlag(StatusBarPlugin plugin, int flag, boolean on) {
        View decor = plugin.activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
