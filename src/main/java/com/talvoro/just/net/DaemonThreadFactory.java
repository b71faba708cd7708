/*
 * Lets any executor that takes a ThreadFactory get its threads from
 * LocalProxyServer.createDaemonThread.
 */
package com.talvoro.just.net;

import java.util.concurrent.ThreadFactory;

// ThreadFactory that delegates to LocalProxyServer.createDaemonThread.
public final class DaemonThreadFactory implements ThreadFactory {
	@Override
	public Thread newThread(Runnable r) {
		return LocalProxyServer.createDaemonThread(r);
	}
}
