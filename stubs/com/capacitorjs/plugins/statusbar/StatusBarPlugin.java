package com.capacitorjs.plugins.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.getcapacitor.PluginCall;

/**
 * Stand-in for @capacitor/status-bar's StatusBarPlugin: its main-thread actions on the activity's
 * window. f = setStyle, c = setBackgroundColor, d = hide, e = show.
 */
public class StatusBarPlugin {
    public final Activity activity;

    public StatusBarPlugin(Activity activity) {
        this.activity = activity;
    }

    /** setStyle: DARK clears light status-bar icons, any other style sets them. */
    public static void f(StatusBarPlugin plugin, String style, PluginCall call) {
        setUiFlag(plugin, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, !"DARK".equals(style));
        call.resolve();
    }

    /** setBackgroundColor: a hex colour, or the call is rejected. */
    public static void c(StatusBarPlugin plugin, String color, PluginCall call) {
        try {
            plugin.activity.getWindow().setStatusBarColor(Color.parseColor(color));
            call.resolve();
        } catch (IllegalArgumentException e) {
            call.reject("Invalid color provided. Must be a hex string (ex: #ff0000)");
        }
    }

    /** hide */
    public static void d(StatusBarPlugin plugin, PluginCall call) {
        setUiFlag(plugin, View.SYSTEM_UI_FLAG_FULLSCREEN, true);
        call.resolve();
    }

    /** show */
    public static void e(StatusBarPlugin plugin, PluginCall call) {
        setUiFlag(plugin, View.SYSTEM_UI_FLAG_FULLSCREEN, false);
        call.resolve();
    }

    private static void setUiFlag(StatusBarPlugin plugin, int flag, boolean on) {
        View decor = plugin.activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
