package org.chromium.support_lib_boundary;

import java.util.concurrent.Executor;

/** Stand-in for Chromium's support_lib_boundary ProxyControllerBoundaryInterface. */
public interface ProxyControllerBoundaryInterface {
    void setProxyOverride(String[][] rules, String[] bypassRules, Runnable listener, Executor executor);

    void setProxyOverride(String[][] rules, String[] bypassRules, Runnable listener, Executor executor,
            boolean reverseBypass);

    void clearProxyOverride(Runnable listener, Executor executor);
}
