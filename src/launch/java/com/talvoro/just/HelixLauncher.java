package com.talvoro.just;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.talvoro.just.net.NetworkRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as its host would: Robolectric launches MainActivity with the shipped settings
 * and the stand-ins; prints the route the app chose and each URL its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class HelixLauncher {
    private String lastUrl;

    @Test
    public void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        WebView webView = controller.get().getBridge().getWebView();
        NetworkRouter router = ReflectionHelpers.getField(controller.get(), "networkRouter");
        System.out.println("route: " + (router.isActive() ? "proxied" : "direct"));
        printLoaded(webView);
        controller.start().resume().visible();
        TestApp.runMainUntil(() -> printLoaded(webView) && router.getServerUrl().equals(lastUrl));
        controller.pause().stop().destroy();
    }

    private boolean printLoaded(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url != null && !url.equals(lastUrl)) System.out.println("loaded: " + (lastUrl = url));
        return true;
    }
}
