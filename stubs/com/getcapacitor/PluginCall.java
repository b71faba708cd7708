package com.getcapacitor;

/** Stand-in for Capacitor's PluginCall: records how the call was answered. */
public class PluginCall {
    public boolean resolved;
    public String rejectMessage;

    public void resolve() {
        resolved = true;
    }

    public void reject(String message) {
        rejectMessage = message;
    }
}
