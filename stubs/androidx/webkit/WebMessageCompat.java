package androidx.webkit;

import app.compat.CompatDelegate;

/** Stand-in for androidx.webkit's WebMessageCompat: a string or an array-buffer payload and the ports it transfers. */
public final class WebMessageCompat {
    public final String data;
    public final byte[] arrayBuffer;
    public final CompatDelegate[] ports;

    public WebMessageCompat(String data, CompatDelegate[] ports) {
        this.data = data;
        this.arrayBuffer = null;
        this.ports = ports;
    }

    public WebMessageCompat(byte[] arrayBuffer, CompatDelegate[] ports) {
        this.data = null;
        this.arrayBuffer = arrayBuffer;
        this.ports = ports;
    }
}
