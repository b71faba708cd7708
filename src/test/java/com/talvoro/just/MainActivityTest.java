package com.talvoro.just;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SERVER_URL = "https://helix.talvoro.com";

    @After
    public void tearDown() {
        TestApp.settings.clear();
    }

    @Test
    public void proxiedLaunchParksThenLoadsServerUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        TestApp.runMainUntil(() -> SERVER_URL.equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(SERVER_URL, shadowOf(webView).getLastLoadedUrl());
        System.out.println("verifier=" + javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().getClass());
        android.webkit.WebBackForwardList h = webView.copyBackForwardList();
        for (int i = 0; i < h.getSize(); i++) System.out.println("history " + h.getItemAtIndex(i).getUrl());
        System.out.println("router=" + org.robolectric.util.ReflectionHelpers.getField(activity, "networkRouter"));
    }
}
