package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

/** MainActivity's API-26 calls, outlined. */
public final class PlatformApi {
    private PlatformApi() {}

    public static NotificationChannel newDefaultChannel() {
        return new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("General notifications");
    }

    public static void enableChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void setRendererPriority(WebView webView) {
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
    }
}
