package com.getcapacitor;

import android.net.Uri;
import android.webkit.WebView;

import app.compat.ReplyProxy;
import androidx.webkit.WebMessageCompat;

/** Stand-in for Capacitor's MessageHandler: keeps the last web message it was handed. */
public class MessageHandler {
    public WebView webView;
    public WebMessageCompat message;
    public Uri sourceOrigin;
    public boolean isMainFrame;
    public ReplyProxy replyProxy;

    /** Capacitor's web-message listener body. */
    public static void handleWebMessage(MessageHandler handler, WebView webView, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, ReplyProxy replyProxy) {
        handler.webView = webView;
        handler.message = message;
        handler.sourceOrigin = sourceOrigin;
        handler.isMainFrame = isMainFrame;
        handler.replyProxy = replyProxy;
    }
}
