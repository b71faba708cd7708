package com.getcapacitor;

/** Stand-in for Capacitor's web-message listener: its MessageHandler. */
public final class WebMessageListener {
    public final MessageHandler handler;

    public WebMessageListener(MessageHandler handler) {
        this.handler = handler;
    }
}
