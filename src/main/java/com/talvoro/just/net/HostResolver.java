package com.talvoro.just.net;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Resolves and connects managed hostnames by racing the configured resolution
 * strategies (pinned IPs, the system resolver, DNS-over-HTTPS and plain DNS) in
 * parallel, returning the first socket to finish a TCP handshake (plus, optionally,
 * a TLS handshake).
 *
 * <p>Candidate addresses are connected in a happy-eyeballs-style stagger: the first
 * candidate of a strategy goes out immediately and each further one is held back a
 * fixed step. The first connection to finish wins; losers are closed. The winning
 * address is cached for a TTL, and a connection that completes after the deadline has
 * passed is cached too as long as the network has not changed since the race began.
 * Unmanaged hostnames use plain system resolution with no race and no cache.
 */
final class HostResolver {

    /**
     * expiresAt is in SystemClock.elapsedRealtime() milliseconds, so wall-clock changes do not
     * extend or cut short an entry.
     */
    public static final class CacheEntry {
        final InetAddress ip;
        final long expiresAt;
        public CacheEntry(InetAddress ip, long expiresAt) { this.ip = ip; this.expiresAt = expiresAt; }
    }

    private final NetworkConfig config;
    private final @Nullable String pinnedHost;            // lowercase pinned host; may be null
    private final List<String> managedPatterns;           // host patterns; when empty only pinnedHost is managed
    private final DohResolver doh;
    private final PlainDnsResolver plainDns;
    private final ScheduledExecutorService connectScheduler;
    private final ExecutorService lookupExecutor;

    /** Host -> most recently winning IP (and when it stops being fresh). */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    /** Host -> the single in-flight resolution all concurrent callers join (single-flight). */
    private final ConcurrentHashMap<String, CompletableFuture<InetAddress>> inFlight = new ConcurrentHashMap<>();
    /** Bumped on every network change; late winners from an older epoch are not cached. */
    private final AtomicLong networkEpoch = new AtomicLong();

    public HostResolver(@NonNull NetworkConfig config,
                 @Nullable String pinnedHost,
                 @NonNull List<String> managedPatterns,
                 @NonNull ScheduledExecutorService connectScheduler,
                 @NonNull ExecutorService lookupExecutor) {
        this.config = config;
        // Request hosts are lowercased too, so the exact equals() checks in isManaged and
        // resolvePinned ignore case.
        this.pinnedHost = pinnedHost != null ? pinnedHost.toLowerCase() : null;
        this.managedPatterns = managedPatterns;
        this.connectScheduler = connectScheduler;
        this.lookupExecutor = lookupExecutor;
        // Both resolvers share the same per-lookup timeout.
        this.plainDns = new PlainDnsResolver(config.plainDnsServers, config.resolveTimeoutMs);
        this.doh = new DohResolver(config.dohProviders, config.resolveTimeoutMs);
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Connect to {@code host} on {@code port}. Managed hostnames get the cached
     * resolve+race; all other traffic uses system resolution and connects directly.
     * Throws if no connection could be made.
     */
    public @NonNull Socket connect(@NonNull String host, int port) throws IOException {
        // Every map key and pinned-host comparison uses this lowercase form, so "Example.COM" and
        // "example.com" share one cache entry and one race.
        String h = host.toLowerCase();
        if (!isManaged(h)) {
            return systemConnect(h, port); // unmanaged: real system resolution, no race, no cache
        }
        // Passing false gives a joiner exactly one retry if the shared answer fails to connect.
        return managedConnect(h, port, false);
    }

    /** Drop any cached winner for one host. */
    public void invalidate(@Nullable String host) {
        // Lowercased to match the keys that connect() stores.
        if (host != null) cache.remove(host.toLowerCase());
    }

    /** Drop all cached winners. */
    public void invalidateAll() {
        cache.clear();
    }

    /**
     * Invalidate everything learned against the old network: bump the epoch (late
     * winners under the old network are not cached) and clear the cache.
     */
    public void invalidateForNetworkChange() {
        // The epoch is bumped before the clear, so a race that checks the epoch after this point
        // sees the change and does not cache its old-network winner.
        networkEpoch.incrementAndGet();
        cache.clear();
    }

    // ── Connect paths ────────────────────────────────────────────────────────

    /** Unmanaged traffic: ask the system resolver, connect to the first address that takes us. */
    private @NonNull Socket systemConnect(@NonNull String host, int port) throws IOException {
        List<InetAddress> addresses;
        try {
            // A LinkedHashSet keeps the resolver's order while dropping repeats, so each address
            // is tried once.
            addresses = new ArrayList<>(dedup(InetAddress.getAllByName(host)));
        } catch (Exception e) {
            throw new IOException("system DNS failed for " + host, e);
        }
        IOException last = null;
        // Addresses are tried one at a time, each bounded by connectTimeoutMs. For example, 3
        // addresses with a 5000 ms timeout can take 15 s.
        for (InetAddress address : addresses) {
            try {
                return rawConnect(address, port);
            } catch (IOException e) {
                last = e;
            }
        }
        // last is null only when the resolver returned no addresses.
        throw last != null ? last : new IOException("no addresses for " + host);
    }

    /**
     * Managed traffic: cache fast-path, then join-or-lead a single-flight race. A
     * joined caller that cannot connect to the shared answer evicts it and tries once
     * more on its own.
     */
    private @NonNull Socket managedConnect(@NonNull String host, int port, boolean retried) throws IOException {
        // Fast path: the last winner, until it fails to connect or its TTL lapses.
        Socket cached = tryCachedConnect(host, port);
        // A cache hit returns without touching inFlight, so it never joins or starts a race.
        if (cached != null) return cached;

        // Single-flight: exactly one resolution per host; everyone else joins it.
        CompletableFuture<InetAddress> mine = new CompletableFuture<>();
        // putIfAbsent is atomic, so exactly one caller per host sees null and becomes the leader.
        CompletableFuture<InetAddress> prior = inFlight.putIfAbsent(host, mine);
        if (prior == null) {
            // Leader: run the race, publish the winning address to all waiters.
            try {
                Socket winner = race(host, port);
                // remove(key, value) only drops this leader's own future, never one a newer leader
                // has installed.
                inFlight.remove(host, mine);
                mine.complete(winner.getInetAddress());
                return winner;
            } catch (IOException | RuntimeException e) {
                inFlight.remove(host, mine);
                mine.completeExceptionally(e);
                throw e;
            } finally {
                inFlight.remove(host, mine); // idempotent; ensures removal on every exit path
            }
        }

        // Joiner: await the leader's answer, then connect on this caller's own thread.
        // Bounded by the race deadline plus one connect timeout, so a waiter never
        // blocks indefinitely.
        InetAddress answer;
        try {
            // The cast makes the sum long. For example, a 3000 ms deadline plus a 2000 ms connect
            // timeout gives a wait of up to 5000 ms.
            answer = prior.get((long) config.overallRaceDeadlineMs + config.connectTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // The cause is the leader's IOException or RuntimeException, passed on as the cause of
            // this IOException.
            throw new IOException("Shared resolution race failed for " + host, e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("Shared resolution race did not settle for " + host);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for resolution of " + host);
        }
        try {
            // Only the address is shared; each caller opens its own socket.
            return rawConnect(answer, port);
        } catch (IOException e) {
            cache.remove(host); // that answer no longer works from here
            if (retried) throw e;
            // retried=true bounds this to one extra attempt. That attempt may lead a fresh race or
            // join another caller's.
            return managedConnect(host, port, true); // one fresh shot via our own lookup
        }
    }

    // ── The race ─────────────────────────────────────────────────────────────

    /**
     * Run every resolution strategy concurrently; feed candidates to a
     * happy-eyeballs stagger; return the first connected socket.
     *
     * An {@link AtomicInteger} counts unsettled parties (the waiter plus every strategy
     * and connect task, each settling exactly once in a finally). The latch is released
     * by the first winner, or by the last party to settle when nobody won. The deadline
     * is how the waiter gives up on a winner that never arrives.
     */
    private @NonNull Socket race(@NonNull String host, int port) throws IOException {
        // null until decided; then either the first connected socket or RACE_LOST. It only ever
        // changes once, by CAS from null.
        final AtomicReference<Socket> winner = new AtomicReference<>();
        final AtomicBoolean stopped = new AtomicBoolean(false);
        final CountDownLatch done = new CountDownLatch(1);
        // Starting at 1 keeps the latch from being released by settle() while strategies are still
        // being submitted.
        final AtomicInteger alive = new AtomicInteger(1); // the waiter
        // Shared across strategies, so an IP returned by two strategies is connected only once.
        final ConcurrentHashMap.KeySetView<InetAddress, Boolean> tried = ConcurrentHashMap.newKeySet();
        final List<Future<?>> strategies = Collections.synchronizedList(new ArrayList<>());
        final List<ScheduledFuture<?>> scheduled = Collections.synchronizedList(new ArrayList<>());
        final BooleanSupplier cancelled = new CancelSignal(stopped, winner);
        // Snapshot of the epoch at the start, compared later to decide whether a winner may be
        // cached.
        final long epochAtStart = networkEpoch.get();
        // When the system resolver is one of several strategies, the others wait out a
        // grace window so the system resolver gets a head start.
        boolean gating = config.systemFirstGraceMs > 0
                && config.strategies.contains("system")
                && config.strategies.size() > 1;

        for (String name : config.strategies) {
            // System races immediately; everything else sits out the grace window.
            long delayMs = (gating && !"system".equals(name))
                    ? config.systemFirstGraceMs : 0;
            // Counted before submitting, so the party is registered before it can possibly settle.
            alive.incrementAndGet();
            try {
                strategies.add(lookupExecutor.submit(() -> {
                    try {
                        // The sleep is interruptible: cancel(true) in cancelPending ends it
                        // through the InterruptedException path below.
                        if (delayMs > 0) Thread.sleep(delayMs);
                        if (cancelled.getAsBoolean()) return;

                        List<InetAddress> candidates = resolveStrategy(name, host, cancelled);
                        if (!candidates.isEmpty()) {
                            NetLog.d("resolve: " + name + " -> " + candidates.size()
                                    + " candidate(s) for " + host);
                        }
                        // slot counts only addresses this strategy newly schedules. With a 250 ms
                        // stagger, three new addresses go out at 0, 250 and 500 ms.
                        int slot = 0;
                        for (InetAddress addr : candidates) {
                            if (cancelled.getAsBoolean()) return;
                            if (!tried.add(addr)) continue; // already scheduled by another strategy
                            long offsetMs = (long) slot++ * config.happyEyeballsStaggerMs;
                            // Each scheduled connect is its own party and settles exactly once, in
                            // its finally.
                            alive.incrementAndGet();
                            try {
                                scheduled.add(connectScheduler.schedule(() -> {
                                    try {
                                        attemptConnect(host, port, addr, winner, done, epochAtStart);
                                    } finally {
                                        settle(alive, winner, done);
                                    }
                                }, offsetMs, TimeUnit.MILLISECONDS));
                            } catch (RejectedExecutionException e) {
                                // This settles the connect party counted just above; the
                                // strategy's own party still settles in the outer finally.
                                settle(alive, winner, done); // scheduler shut down; party resigns
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        settle(alive, winner, done);
                    }
                }));
            } catch (RejectedExecutionException e) {
                // This settles the strategy party counted before submit, since its task will never
                // run.
                settle(alive, winner, done); // executor shut down; party resigns
            }
        }
        // The waiter settles last. If every party has already finished with no winner, the latch
        // opens at once; with no strategies configured, the race fails immediately.
        settle(alive, winner, done); // the waiter's own party

        try {
            // A timeout returns normally; the outcome is read from winner below.
            done.await(config.overallRaceDeadlineMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        stopped.set(true); // no further candidates are scheduled from here on
        Socket socket = winner.get();
        if (socket == null) {
            // Deadline hit with nobody winning. Declare failure atomically under CAS;
            // a CAS loss means a real socket just appeared — use it.
            if (winner.compareAndSet(null, RACE_LOST)) {
                cancelPending(strategies, scheduled);
                throw new IOException("No resolution strategy reached " + host
                        + " within " + config.overallRaceDeadlineMs + "ms");
            }
            // The CAS lost because a connect task installed a real socket after the deadline; that
            // socket is returned.
            socket = winner.get();
        }
        // Connects already running are not interrupted. They finish, find winner set, and close
        // their own sockets.
        cancelPending(strategies, scheduled); // interrupt running lookups, drop queued connects

        if (networkEpoch.get() == epochAtStart) { // a winner from the old network is not cached
            cache.put(host, new CacheEntry(socket.getInetAddress(),
                    SystemClock.elapsedRealtime() + config.cacheTtlMs));
        }
        NetLog.i("resolve: winner for " + host + " = " + socket.getInetAddress().getHostAddress());
        return socket;
    }

    /** Sentinel installed into the winner slot when the deadline passes with no socket (never exposed). */
    private static final Socket RACE_LOST = new Socket();

    /**
     * True once the race is stopped or any winner is set, including RACE_LOST.
     */
    static boolean isRaceSettled(AtomicBoolean stopped, AtomicReference<Socket> winner) {
        return stopped.get() || winner.get() != null;
    }

    /** One party checks in; the last one out ends the race (silently, if nobody won). */
    private static void settle(AtomicInteger alive, AtomicReference<Socket> winner, CountDownLatch done) {
        // Once a winner is set, the winner has already released the latch, so only a no-winner
        // finish counts down here.
        if (alive.decrementAndGet() == 0 && winner.get() == null) {
            done.countDown(); // everyone finished without a winner; wake the waiter now
        }
    }

    private static void cancelPending(List<Future<?>> strategies, List<ScheduledFuture<?>> scheduled) {
        synchronized (strategies) {
            // cancel(true) interrupts lookups that are blocked or sleeping in the grace window.
            for (Future<?> f : strategies) f.cancel(true);
        }
        synchronized (scheduled) {
            // cancel(false) drops queued connects but lets one already under way finish.
            for (ScheduledFuture<?> f : scheduled) f.cancel(false);
        }
    }

    /** Attempt one candidate IP: connect, optionally TLS-validate; first one through wins. */
    private void attemptConnect(@NonNull String host, int port, @NonNull InetAddress addr,
                                @NonNull AtomicReference<Socket> winner, @NonNull CountDownLatch done,
                                long epochAtStart) {
        // Skips the connect entirely once the race is decided, including after RACE_LOST.
        if (winner.get() != null) return;
        Socket socket = null;
        try {
            socket = rawConnect(addr, port);
            // TLS is checked over a second, separate connection. The socket that wins is the plain
            // TCP one from rawConnect, so each candidate costs two TCP handshakes.
            if (config.validateTls && !tlsValidate(addr, host, port)) {
                closeQuietly(socket);
                return;
            }
            // Only the first CAS from null wins; every other socket is closed below or cached
            // first.
            if (winner.compareAndSet(null, socket)) {
                done.countDown(); // we won — release the waiter immediately, no deadline lag
                return; // socket ownership transfers to the caller
            }
            if (winner.get() == RACE_LOST && networkEpoch.get() == epochAtStart) {
                // Late winner under the still-current network: the address
                // works, so cache it for the next caller even though we lose the race.
                cache.put(host, new CacheEntry(socket.getInetAddress(),
                        SystemClock.elapsedRealtime() + config.cacheTtlMs));
                NetLog.d("resolve: late winner for " + host + " cached");
            }
            closeQuietly(socket);
        } catch (Exception e) {
            // Any failure drops the candidate silently; the caller's finally still settles this
            // party.
            closeQuietly(socket);
        }
    }

    /** Just the TCP handshake to a literal IP, bounded by the connect timeout. */
    private @NonNull Socket rawConnect(@NonNull InetAddress addr, int port) throws IOException {
        // A socket that fails to connect is closed before rethrowing, so no descriptor is left
        // open.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(addr, port), config.connectTimeoutMs);
            return s;
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
    }

    /**
     * Handshake with default trust and SNI for {@code host}, then verify the hostname
     * against the served certificate.
     */
    private boolean tlsValidate(@NonNull InetAddress addr, @NonNull String host, int port) {
        Socket tcp = null;
        SSLSocket ssl = null;
        try {
            tcp = new Socket();
            tcp.connect(new InetSocketAddress(addr, port), config.connectTimeoutMs);
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose is true, so closing ssl also closes tcp; the second close in finally is
            // harmless.
            ssl = (SSLSocket) factory.createSocket(tcp, host, port, true);
            // Bounds the handshake's reads by the same connectTimeoutMs.
            ssl.setSoTimeout(config.connectTimeoutMs);
            SSLParameters params = ssl.getSSLParameters();
            params.setServerNames(new ArrayList<>(Collections.singletonList(new SNIHostName(host))));
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            // The socket was opened to a literal IP, so the certificate's names are checked
            // against host explicitly after the handshake.
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            boolean ok = verifier.verify(host, ssl.getSession());
            if (!ok) {
                NetLog.w("validateTls: cert hostname mismatch for " + host
                        + " @ " + addr.getHostAddress());
            }
            return ok;
        } catch (Exception e) {
            NetLog.d("validateTls: failed for " + host + " @ " + addr.getHostAddress() + ": " + e);
            return false;
        } finally {
            closeQuietly(ssl);
            closeQuietly(tcp);
        }
    }

    private static void closeQuietly(@Nullable Closeable c) {
        if (c != null) {
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    private @Nullable Socket tryCachedConnect(@NonNull String host, int port) {
        CacheEntry entry = cache.get(host);
        // expiresAt <= now counts as expired, so with a TTL of 0 the cache is never used.
        if (entry == null || entry.expiresAt <= SystemClock.elapsedRealtime()) return null;
        try {
            // A hit still needs a fresh connect; a failure evicts the entry and the caller falls
            // through to a race.
            Socket s = rawConnect(entry.ip, port);
            NetLog.d("resolve: cache hit " + host + " -> " + entry.ip.getHostAddress());
            return s;
        } catch (IOException stale) {
            cache.remove(host);
            return null;
        }
    }

    // ── Address resolution ───────────────────────────────────────────────────

    /**
     * One strategy's candidate addresses; an unknown strategy, or one that throws,
     * yields none.
     *
     * {@code cancelled} lets the blocking strategies bail out as soon as the race
     * settles.
     */
    private @NonNull List<InetAddress> resolveStrategy(@NonNull String strategyName,
                                                       @NonNull String host,
                                                       @NonNull BooleanSupplier cancelled) {
        try {
            switch (strategyName) {
                case "pinned":   return resolvePinned(host);
                case "plaindns": return plainDns.resolve(host, cancelled);
                case "doh":      return doh.resolve(host, cancelled);
                case "system":   return resolveSystem(host);
                default:         return Collections.emptyList();
            }
        } catch (Exception e) {
            NetLog.d("resolve: strategy " + strategyName + " threw for " + host + ": " + e);
            return Collections.emptyList();
        }
    }

    /** Configured IPs for the pinned host; any other host gets none. */
    private @NonNull List<InetAddress> resolvePinned(@NonNull String host) {
        // host is already lowercase, as is pinnedHost.
        if (pinnedHost == null || !pinnedHost.equals(host)) return Collections.emptyList();
        List<InetAddress> out = new ArrayList<>();
        for (String ip : config.pinnedIps) {
            try {
                // getByAddress keeps the requested host name on the address.
                out.add(InetAddress.getByAddress(host, InetAddress.getByName(ip).getAddress()));
            } catch (Exception ignored) {
                NetLog.w("pinned: invalid IP " + ip);
            }
        }
        return out;
    }

    private @NonNull List<InetAddress> resolveSystem(@NonNull String host) throws UnknownHostException {
        return new ArrayList<>(dedup(InetAddress.getAllByName(host)));
    }

    private static @NonNull Set<InetAddress> dedup(InetAddress[] addrs) {
        Set<InetAddress> out = new LinkedHashSet<>();
        // A null array yields an empty set rather than throwing.
        if (addrs != null) Collections.addAll(out, addrs);
        return out;
    }

    private boolean isManaged(@NonNull String host) {
        if (managedPatterns == null || managedPatterns.isEmpty()) {
            return pinnedHost != null && pinnedHost.equals(host); // no patterns: only the pinned host
        }
        for (String pattern : managedPatterns) {
            // Patterns are lowercased on each check; host arrives already lowercase.
            if (NetworkRouter.hostMatches(host, pattern.toLowerCase())) return true;
        }
        return false;
    }
}
