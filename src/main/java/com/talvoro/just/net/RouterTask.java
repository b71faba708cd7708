/*
 * Packs several jobs into a single Runnable for executors and callbacks. kind 0 finishes a
 * ProxyNetworkRouter engagement, 1 runs one, and any other value runs the LocalProxyServer accept
 * loop, with target cast to match.
 */
package com.talvoro.just.net;

// Runnable that dispatches to one of several tasks based on `kind`.
public final class RouterTask implements Runnable {
	public final int kind;
	public final Object target;

	public RouterTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				ProxyNetworkRouter.completeEngagementFor((ProxyNetworkRouter) target);
				break;
			case 1:
				ProxyNetworkRouter.runEngagementFor((ProxyNetworkRouter) target);
				break;
			default:
				LocalProxyServer.runAcceptLoop((LocalProxyServer) target);
				break;
		}
	}
}
