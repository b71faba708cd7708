package org.chromium.support_lib_boundary;

import java.util.concurrent.Callable;

/** Stand-in for Chromium's support_lib_boundary JsReplyProxyBoundaryInterface. */
public interface JsReplyProxyBoundaryInterface {
    Object getOrCreatePeer(Callable<Object> creationCallable);
}
