package app.compat;

import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/** Stand-in for androidx.webkit's reply-proxy peer factory: creates the ReplyProxy. */
public final class ReplyProxyFactory implements Callable<Object> {
    private final JsReplyProxyBoundaryInterface boundary;

    public ReplyProxyFactory(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    @Override
    public Object call() {
        return new ReplyProxy(boundary);
    }
}
