package com.talvoro.just.net;

/**
 * No-op callback run once the WebView proxy override has been cleared.
 */
public final class ClearOverrideTask implements Runnable {
	@Override
	public void run() {
		// Completion listener for clearProxyOverride; it intentionally does nothing.
		ProxyNetworkRouter.clearOverrideNoop();
	}
}
