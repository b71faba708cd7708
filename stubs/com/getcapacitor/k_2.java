package com.getcapacitor;

/** Stand-in for Capacitor's web-message listener (R8 name k_2): its MessageHandler. */
public final class k_2 {
    public final MessageHandler a;

    public k_2(MessageHandler a) {
        this.a = a;
    }
}
