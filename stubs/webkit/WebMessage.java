package webkit;

import app.compat.CompatDelegate;

/** Stand-in for androidx.webkit's WebMessageCompat: a string or an array-buffer payload and the ports it transfers. */
public final class WebMessage {
    public final String data;
    public final byte[] arrayBuffer;
    public final CompatDelegate[] ports;

    public WebMessage(String data, CompatDelegate[] ports) {
        this.data = data;
        this.arrayBuffer = null;
        this.ports = ports;
    }

    public WebMessage(byte[] arrayBuffer, CompatDelegate[] ports) {
        this.data = null;
        this.arrayBuffer = arrayBuffer;
        this.ports = ports;
    }
}
