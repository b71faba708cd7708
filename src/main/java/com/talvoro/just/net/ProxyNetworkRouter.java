package com.talvoro.just.net;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyConfig.ProxyRule;
import androidx.webkit.WebViewFeature;

import app.compat.CompatDelegate;
import app.compat.FactoryHolder;
import app.compat.Features;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;

final class ProxyNetworkRouter implements NetworkRouter {
	private final Context appContext;
	private final NetworkConfig config;
	private final String appServerUrl;
	private final String appHost;
	/**
	 * Computed once in the constructor and shared by the bypass rules, LocalProxyServer and
	 * HostResolver.
	 */
	private final List<String> managedPatterns;

	// Main-thread handler: runs the proxy-override callbacks and posts the pending
	// on-ready callbacks.
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// Counts main-frame error rescues; reset when the app loads or on retry, so
	// reloads are capped at config.maxRescueAttempts.
	private final AtomicInteger rescueAttempts = new AtomicInteger(0);

	// --- Engagement state machine. The lock guards the state transition and the
	// pending list only; callbacks are posted outside it.
	public enum EngageState {
		/**
		 * IDLE and FAILED both let engage start a fresh engagement. ENGAGING means runEngagement
		 * is in flight, and READY is set by completeEngagement.
		 */
		IDLE, ENGAGING, READY, FAILED
	}

	private final Object engageLock = new Object();
	private EngageState engageState = EngageState.IDLE;
	/**
	 * Holds the callbacks waiting on the engagement in flight. It is emptied by settleEngagement,
	 * which posts them, or by shutdown, which drops them.
	 */
	private final List<Runnable> pendingOnReady = new ArrayList<>();

	/**
	 * True only from completeEngagement until the override is cleared or engagement fails. While
	 * it is false, onMainFrameError goes straight to OFFLINE.
	 */
	private volatile boolean proxyActive = false;

	// Set in shutdown(); after it, completeEngagement tears the engine down
	// instead of activating it.
	private volatile boolean isShutdown = false;

	// --- State + lifecycle ---
	private volatile LocalProxyServer proxy;
	/**
	 * The resolver and proxy are published only after server.start succeeds, and are set back to
	 * null by teardown or by a failed engagement.
	 */
	private volatile HostResolver resolver;

	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;

	private volatile ScheduledExecutorService connectScheduler;
	private volatile ExecutorService lookupExecutor;

	/**
	 * Core thread count of connectScheduler.
	 */
	private static final int CONNECT_POOL_SIZE = 4;
	public ProxyNetworkRouter(Context context, String appServerUrl, NetworkConfig config,  String appHost) {
		this.appContext = context.getApplicationContext();
		this.config = config;
		this.appServerUrl = appServerUrl;
		this.appHost = appHost;
		// Example: host "app.example.com" with no explicit patterns gives [app.example.com,
		// example.com, *.example.com].
		this.managedPatterns = deriveManagedPatterns(config, appHost);
		NetLog.i("ProxyNetworkRouter config: " + config + ", host=" + appHost + ", managed=" + managedPatterns);
	}

	/**
	 * Patterns the engine proxies when reverse-bypass is supported. Explicit
	 * `config.proxyHostPatterns` win. Otherwise -- only when a host is known --
	 * derive the host, its registrable domain and "*." + registrable domain; if
	 * the host is unknown, derive nothing.
	 */
	private static List<String> deriveManagedPatterns(NetworkConfig config, String host) {
		// The LinkedHashSet drops duplicates and keeps insertion order, so host "example.com"
		// yields only [example.com, *.example.com].
		Set<String> patterns = new LinkedHashSet<>();
		if (!config.proxyHostPatterns.isEmpty()) {
			patterns.addAll(config.proxyHostPatterns);
		} else if (host != null) {
			patterns.add(host);
			String registrable = registrableDomain(host);
			patterns.add(registrable);
			patterns.add("*." + registrable);
		}
		return new ArrayList<>(patterns);
	}

	@Override
	public boolean isActive() {
		// Reports true in every engagement state, including FAILED.
		return true;
	}

	@Override
	public void engage(Runnable onReady) {
		boolean startEngagement;
		// The state is decided under the lock, but starting work and posting callbacks happen
		// after it is released.
		synchronized (engageLock) {
			if (isShutdown) {
				// After shutdown, onReady is dropped and never runs.
				return;
			}
			if (engageState == EngageState.READY) {
				startEngagement = false;
			} else if (engageState == EngageState.ENGAGING) {
				// Queued here, this callback runs when the in-flight engagement settles, whether
				// it ends READY or FAILED.
				pendingOnReady.add(onReady);
				return;
			} else {
				// Reached from IDLE or FAILED, so a failed engagement is retried by the next
				// engage call.
				engageState = EngageState.ENGAGING;
				pendingOnReady.add(onReady);
				startEngagement = true;
			}
		}
		if (startEngagement) {
			startEngagement();
		} else {
			mainHandler.post(onReady); // already READY: fire directly, outside the lock
		}
	}

	@Override
	public String getServerUrl() {
		return appServerUrl;
	}

	@Override
	public void onAppLoaded() {
		rescueAttempts.set(0);
	}

	@Override
	public ErrorAction onMainFrameError() {
		// Because of short-circuiting, the counter grows only while the proxy is active. With
		// maxRescueAttempts = 2, the third error makes it 3 > 2 and returns OFFLINE until
		// onAppLoaded or resetForRetry sets it back to 0.
		if (!proxyActive || resolver == null || rescueAttempts.incrementAndGet() > config.maxRescueAttempts) {
			NetLog.i("Main-frame error: falling back to offline page.");
			return ErrorAction.OFFLINE;
		}
		// Drops cached resolutions so the reload resolves hosts afresh.
		resolver.invalidateAll();
		NetLog.i("Main-frame error: re-racing resolution (attempt " + rescueAttempts.get() + "/"
				+ config.maxRescueAttempts + ")");
		return ErrorAction.RELOAD;
	}

	@Override
	public void resetForRetry() {
		rescueAttempts.set(0);
	}

	@Override
	public void shutdown() {
		// Set before anything else so that engage and a concurrent completeEngagement both see it.
		isShutdown = true;
		synchronized (engageLock) {
			pendingOnReady.clear();
		}
		unregisterNetworkCallback();
		clearProxyOverrideQuietly();
		teardownEngineQuietly();
		if (lookupExecutor != null) {
			// shutdownNow also interrupts tasks that are already running.
			lookupExecutor.shutdownNow();
		}
		if (connectScheduler != null) {
			connectScheduler.shutdownNow();
		}
	}

	// Runs on the main thread once the proxy override has been applied.
	private void completeEngagement() {
		if (isShutdown) {
			// The override landed after shutdown, so it is undone instead of activated.
			clearProxyOverrideQuietly();
			teardownEngineQuietly();
			return;
		}
		// Set before settling so that the posted callbacks already see the proxy as active.
		proxyActive = true;
		registerNetworkCallback();
		NetLog.i("Proxy override active; ready to load app URL");
		settleEngagement(EngageState.READY);
	}

	// Entry points for RouterTask.
	public static void runEngagementFor(ProxyNetworkRouter router) {
		router.runEngagement();
	}

	public static void completeEngagementFor(ProxyNetworkRouter router) {
		router.completeEngagement();
	}

	// Off-main: build and start the engine + enable the WebView proxy override.
	private void runEngagement() {
		LocalProxyServer server = null;
		try {
			// Stops any engine left from an earlier engagement, such as one before a retry after
			// FAILED.
			teardownEngineQuietly();
			boolean reverseBypass = WebViewFeature.isFeatureSupported("PROXY_OVERRIDE_REVERSE_BYPASS");

			HostResolver localResolver = new HostResolver(config, appHost, managedPatterns, connectScheduler, lookupExecutor);
			// A null pattern list is passed when reverse-bypass is unsupported, and all traffic
			// then reaches the server.
			server = new LocalProxyServer(localResolver, reverseBypass ? managedPatterns : null);
			int port = server.start();
			ArrayList<ProxyRule> rules = new ArrayList<>();
			ArrayList<String> bypassRules = new ArrayList<>();
			String egress = "127.0.0.1:" + port;
			ProxyRule wildcard = new ProxyRule();
			// The wildcard scheme sends every request to the local proxy, unless bypass rules
			// exclude it.
			wildcard.scheme = "*";
			wildcard.url = egress;
			rules.add(wildcard);
			boolean reverseBypassEnabled;
			if (reverseBypass) {
				// With reverseBypass set, this list is inverted: only the managed patterns go
				// through the proxy and everything else goes direct.
				for (String pattern : managedPatterns) {
					bypassRules.add(pattern);
				}
				reverseBypassEnabled = true;
			} else {
				NetLog.w("Reverse-bypass unsupported; proxying all traffic (passthrough for non-app hosts).");
				reverseBypassEnabled = false;
			}
			// Publish only after the engine has started.
			this.resolver = localResolver;
			this.proxy = server;

			// Apply the WebView proxy override; completeEngagement runs on the main
			// thread once it takes effect.
			if (!WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
				// Throwing here lands in the catch below, which stops the server and settles
				// FAILED.
				throw new UnsupportedOperationException("Proxy override not supported");
			}
			CompatDelegate controller = FactoryHolder.proxyController;
			ProxyConfig proxyConfig = new ProxyConfig();
			proxyConfig.rules = rules;
			proxyConfig.bypassRules = bypassRules;
			proxyConfig.reverseBypass = reverseBypassEnabled;
			// RouterTask kind 0 runs on the main handler and calls completeEngagement once the
			// override applies.
			controller.applyProxyOverride(proxyConfig, new HandlerExecutor(mainHandler), new RouterTask(0, this));
		} catch (Exception e) {
			NetLog.e("Failed to engage proxy; falling back to direct load.", e);
			proxyActive = false;
			if (server != null) {
				server.stop();
			}
			// Unpublish so engine-dependent callbacks don't reference a dead engine.
			this.resolver = null;
			this.proxy = null;
			// Callbacks still run on failure, so callers can go on with a direct load.
			settleEngagement(EngageState.FAILED);
		}
	}

	/**
	 * Copies and clears the pending list under the lock, then posts outside it, so each queued
	 * callback runs once.
	 */
	private void settleEngagement(EngageState terminal) {
		List<Runnable> toRun;
		synchronized (engageLock) {
			engageState = terminal;
			toRun = new ArrayList<>(pendingOnReady);
			pendingOnReady.clear();
		}
		for (Runnable r : toRun) {
			mainHandler.post(r);
		}
	}

	private void startEngagement() {
		ensureExecutors();
		// RouterTask kind 1 runs runEngagement on a lookup thread, off the main thread.
		lookupExecutor.execute(new RouterTask(1, this));
	}

	// --- Tear down ---

	private void teardownEngineQuietly() {
		LocalProxyServer oldProxy = proxy;
		// Fields are cleared before stop() so other threads stop picking up the engine before it
		// goes down.
		proxy = null;
		resolver = null;
		if (oldProxy != null) {
			oldProxy.stop();
		}
	}

	private static void clearOverrideCallback() {
	}

	// Entry point for ClearOverrideTask.
	public static void clearOverrideNoop() {
		clearOverrideCallback();
	}

	// Clears the WebView proxy override with a no-op completion callback;
	// failures are ignored.
	private void clearProxyOverrideQuietly() {
		try {
			if (!WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
				throw new UnsupportedOperationException("Proxy override not supported");
			}
			CompatDelegate controller = FactoryHolder.proxyController;
			HandlerExecutor executor = new HandlerExecutor(mainHandler);
			ClearOverrideTask listener = new ClearOverrideTask();
			if (!Features.proxyOverride.isSupported()) {
				throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
			}
			// The controller's target is fetched from the factory on first use.
			if (controller.getTarget() == null) {
				controller.setTarget(FactoryHolder.factory.getProxyController());
			}
			((ProxyControllerBoundaryInterface) controller.getTarget()).clearProxyOverride(listener, executor);
		} catch (Exception e) {
			// not supported -> no proxy was ever applied, nothing to undo
		}
		// Reset even when clearing threw.
		proxyActive = false;
	}

	private void registerNetworkCallback() {
		try {
			connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return;
			}
			ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					// The resolver is read on each callback rather than captured at
					// registration, so a resolver from a later re-engagement is
					// invalidated too.
					HostResolver current = getResolver(ProxyNetworkRouter.this);
					if (current != null) {
						current.invalidateForNetworkChange();
					}
				}

				@Override
				public void onLost(Network network) {
					HostResolver current = getResolver(ProxyNetworkRouter.this);
					if (current != null) {
						current.invalidateForNetworkChange();
					}
				}
			};
			networkCallback = cb;
			connectivityManager.registerDefaultNetworkCallback(cb);
		} catch (Exception e) {
			NetLog.d("Could not register network callback: " + e);
		}
	}

	private void unregisterNetworkCallback() {
		ConnectivityManager cm = connectivityManager;
		ConnectivityManager.NetworkCallback cb = networkCallback;
		if (cm != null && cb != null) {
			try {
				cm.unregisterNetworkCallback(cb);
			} catch (Exception ignored) {
			}
			// Clearing the field makes a second unregister a no-op.
			networkCallback = null;
		}
	}

	/**
	 * Synchronized on the router so concurrent callers create a single pair of executors.
	 */
	private synchronized void ensureExecutors() {
		if (connectScheduler == null) {

			ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(CONNECT_POOL_SIZE,
					namedDaemonFactory("resolver-timer"));
			ex.setKeepAliveTime(30, TimeUnit.SECONDS);
			// Lets the pool's core threads exit after 30 s idle, so it can shrink to zero threads.
			ex.allowCoreThreadTimeOut(true);
			connectScheduler = ex;
		}
		if (lookupExecutor == null) {
			// Grows on demand for lookups and reuses idle threads.
			lookupExecutor = Executors.newCachedThreadPool(namedDaemonFactory("resolver-lookup"));
		}
	}

	/**
	 * All threads from one factory share the same name, and they are daemons so they never keep
	 * the process alive.
	 */
	private static ThreadFactory namedDaemonFactory(String name) {
		return r -> {
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		};
	}

	private static String registrableDomain(String host) {
		String[] parts = host.split("\\.");
		// Example: "a.b.example.com" gives "example.com", while "example.com" and "localhost" come
		// back unchanged.
		if (parts.length <= 2) {
			return host;
		}
		return parts[parts.length - 2] + "." + parts[parts.length - 1];
	}

	/**
	 * Static accessor that the network callback uses to read the current resolver.
	 */
	public static HostResolver getResolver(ProxyNetworkRouter router) {
		return router.resolver;
	}
}
