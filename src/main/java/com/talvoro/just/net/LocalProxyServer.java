package com.talvoro.just.net;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
     Tiny localhost CONNECT proxy (no HTTP forward support).
     Each CONNECT target is opened through the {@link HostResolver}.

     A single accept thread hands connections to a cached pool (idle threads
     expire after 60 s). Live tunnels are capped by a semaphore, and every open
     socket is tracked so {@link #stop()} can close everything immediately.
*/
final class LocalProxyServer {

    private static final byte[] OK_RESPONSE =
            "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes();
    private static final byte[] BAD_GATEWAY =
            "HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes();
    private static final byte[] NOT_IMPLEMENTED =
            "HTTP/1.1 501 Not Implemented\r\n\r\n".getBytes();
    private static final byte[] FORBIDDEN =
            "HTTP/1.1 403 Forbidden\r\n\r\n".getBytes();
    private static final byte[] UNAVAILABLE =
            "HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes();

    /**
     * Each handler holds one permit from a successful tryAcquire until its finally block, so at
     * most 64 connections are being served at once, counting ones still sending headers.
     */
    private static final int MAX_TUNNELS = 64;
    /**
     * This applies only while headers are read. A client that never sends the blank line is
     * dropped after 10 s instead of holding a permit for good.
     */
    private static final int HEADER_READ_TIMEOUT_MS = 10 * 1000;
    private static final long ACCEPT_BACKOFF_START_MS = 50;
    /**
     * The accept backoff doubles from 50 ms up to this cap: 50, 100, 200, 400, 800, then 1000 ms.
     */
    private static final long ACCEPT_BACKOFF_MAX_MS = 1_000;

    private final HostResolver resolver;
    /** Allowlist of hosts permitted in CONNECT; null = permit all. */
    private final List<String> allowedHostPatterns;
    private final Semaphore tunnelPermits = new Semaphore(MAX_TUNNELS);

    // volatile: start() sets port on the caller's thread, getPort() may read it from another
    private volatile int port = -1;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    /** Cached pool for short-lived handlers; idle threads expire after 60 s. */
    private final ExecutorService connectionPool = Executors.newCachedThreadPool(new DaemonThreadFactory());
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * @param allowedHostPatterns patterns from {@link NetworkRouter#hostMatches} permitted in
     *        CONNECT requests (subdomain wildcards like {@code *.example.com} match the apex).
     *        Port must be 443 or 80. Pass null to permit every CONNECT target.
     */
    public LocalProxyServer(HostResolver resolver, List<String> allowedHostPatterns) {
        this.resolver = resolver;
        this.allowedHostPatterns = allowedHostPatterns;
    }

    public int getPort() {
        return port;
    }

    public int start() throws IOException {
        serverSocket = new ServerSocket();
        // Binding to loopback with port 0 lets the OS pick a free port and keeps the listener
        // unreachable from other hosts.
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        port = serverSocket.getLocalPort();

        running.set(true);
        acceptThread = new Thread(new RouterTask(2, this), "proxy-accept");
        // As a daemon thread, the accept thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
        NetLog.i("LocalProxyServer listening on 127.0.0.1:" + port);
        return port;
    }

    /**
     * running is cleared first so the IOException from closing the server socket is seen as
     * shutdown, not logged and backed off. Closing the tracked sockets unblocks pump reads in
     * every tunnel.
     */
    public void stop() {
        running.set(false);
        closeQuietly(serverSocket);
        for (Socket s : openSockets) closeQuietly(s);
        openSockets.clear();
        // After this, execute throws RejectedExecutionException, which both acceptLoop and tunnel
        // treat as shutdown.
        connectionPool.shutdownNow();
    }

    // Entry point for RouterTask.
    static void runAcceptLoop(LocalProxyServer server) {
        server.acceptLoop();
    }

    private void acceptLoop() {
        long backoffMs = ACCEPT_BACKOFF_START_MS;
        while (running.get()) {
            try {
                final Socket client = serverSocket.accept();
                backoffMs = ACCEPT_BACKOFF_START_MS; // reset on success
                try {
                    connectionPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            handleClient(client);
                        }
                    });
                } catch (RejectedExecutionException shuttingDown) {
                    // The pool refused the handler, so nothing else will ever close this socket.
                    closeQuietly(client);
                }
            } catch (IOException e) {
                // An accept failure after stop() is expected and ends the loop without a log or a
                // sleep.
                if (running.get()) {
                    // Back off briefly so a persistent failure (e.g. fd exhaustion) doesn't spin hot
                    NetLog.w("proxy: accept error: " + e);
                    try {
                        Thread.sleep(backoffMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    backoffMs = Math.min(backoffMs * 2, ACCEPT_BACKOFF_MAX_MS);
                }
            }
        }
    }

    private void handleClient(Socket client) {
        // This does not block. A connection beyond the cap gets 503 at once, and no permit is
        // taken, so none is released.
        if (!tunnelPermits.tryAcquire()) {
            respondQuietly(client, UNAVAILABLE);
            closeQuietly(client);
            return;
        }
        openSockets.add(client);
        Socket upstream = null;
        try {
            client.setTcpNoDelay(true);
            client.setKeepAlive(true);
            client.setSoTimeout(HEADER_READ_TIMEOUT_MS);
            // This buffered stream is handed on to tunnel. Bytes the client sent right after the
            // headers may already sit in its buffer and would be lost if the raw stream were
            // pumped.
            InputStream in = new BufferedInputStream(client.getInputStream(), 1024);

            String requestLine = readLine(in);
            // An empty or missing request line closes the connection with no response.
            if (requestLine == null || requestLine.isEmpty()) return;
            // drain + discard remaining headers up to the blank line
            String header;
            do {
                header = readLine(in);
            } while (header != null && !header.isEmpty());

            // Examples: "[::1]:8443" gives host ::1 and port 8443. "[::1]" gives host ::1 and port
            // 443, because its last ':' falls before ']'. "example.com" gives port 443.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !"CONNECT".equalsIgnoreCase(parts[0])) {
                NetLog.d("proxy: non-CONNECT request ignored: " + requestLine);
                respondQuietly(client, NOT_IMPLEMENTED);
                return;
            }

            String target = parts[1];
            int colon = target.lastIndexOf(':');
            if (colon < target.lastIndexOf(']')) colon = -1; // bracketed IPv6 literal without a port
            String host = colon >= 0 ? target.substring(0, colon) : target;
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            int port = colon >= 0 ? safePort(target.substring(colon + 1)) : 443;

            if (!isAllowed(host, port)) {
                NetLog.w("proxy: refused CONNECT to non-managed " + host + ":" + port);
                respondQuietly(client, FORBIDDEN);
                return;
            }

            try {
                upstream = resolver.connect(host, port);
            } catch (IOException e) {
                NetLog.w("proxy: upstream connect failed for " + host + ":" + port + " - " + e);
                respondQuietly(client, BAD_GATEWAY);
                return;
            }
            openSockets.add(upstream);
            upstream.setTcpNoDelay(true);
            upstream.setKeepAlive(true);

            // Tunnel phase: lift the read timeout so long-lived streams survive
            client.setSoTimeout(0);

            OutputStream clientOut = client.getOutputStream();
            clientOut.write(OK_RESPONSE);
            clientOut.flush();

            tunnel(client, in, upstream);
        } catch (Exception e) {
            NetLog.d("proxy: handler error: " + e);
        } finally {
            // Closing is repeated after tunnel has already closed both sockets, which has no
            // further effect. Every path that got a permit reaches this release exactly once.
            closeQuietly(client);
            closeQuietly(upstream);
            openSockets.remove(client);
            if (upstream != null) openSockets.remove(upstream);
            tunnelPermits.release();
        }
    }

    /** Permitted CONNECT targets: allowlisted host on 443 or 80. */
    private boolean isAllowed(String host, int port) {
        // With no allowlist, the port rule is skipped too, so any port passes.
        if (allowedHostPatterns == null) return true; // no allowlist given
        if (port != 443 && port != 80) return false;
        // hostMatches expects both arguments in lowercase.
        String h = host.toLowerCase();
        for (String pattern : allowedHostPatterns) {
            if (NetworkRouter.hostMatches(h, pattern.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * This returns when upstream to client ends. Closing both sockets then ends the other pump's
     * blocking read.
     */
    private void tunnel(final Socket client, final InputStream clientIn, final Socket upstream) throws IOException {
        final OutputStream upstreamOut = upstream.getOutputStream();
        // client -> upstream on a pooled thread; upstream -> client on this one.
        try {
            connectionPool.execute(new Runnable() {
                @Override
                public void run() {
                    pump(clientIn, upstreamOut);
                    // the client is done sending: pass the EOF on; the rest of the response still flows back
                    try { upstream.shutdownOutput(); } catch (IOException ignored) {}
                }
            });
        } catch (RejectedExecutionException shuttingDown) {
            // server is stopping; the caller closes both sockets
            return;
        }
        pump(upstream.getInputStream(), client.getOutputStream());
        closeQuietly(client);
        closeQuietly(upstream);
    }

    /**
     * Returns on EOF or any IO error and leaves both streams open. The caller owns closing them.
     */
    private static void pump(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException ignored) {}
    }

    /** Reads a CRLF-terminated line. Returns null on EOF, "" on a bare blank line. */
    static String readLine(InputStream in) throws IOException {
        // Each byte becomes one char. '\r' is dropped wherever it appears. A line longer than 8192
        // chars comes back in pieces, and the next call continues where this one stopped.
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') sb.append((char) b);
            if (sb.length() > 8 * 1024) break; // runaway header guard
        }
        // Text read before EOF is still returned. null means EOF with nothing read.
        if (b == -1 && sb.length() == 0) return null;
        return sb.toString();
    }

    /**
     * Write errors are ignored because every caller closes the socket right after.
     */
    private static void respondQuietly(Socket client, byte[] response) {
        try {
            OutputStream out = client.getOutputStream();
            out.write(response);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(Closeable c) {
        // Null is accepted so finally blocks can pass upstream before it was ever connected.
        if (c == null) return;
        try { c.close(); } catch (Exception ignored) {}
    }

    private static int safePort(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // Port text that is not a number falls back to 443, the same as a target with no port.
            return 443;
        }
    }

    static Thread createDaemonThread(Runnable r) {
        Thread t = new Thread(r, "proxy-conn");
        // The thread is a daemon so a lingering connection does not block process exit.
        t.setDaemon(true);
        return t;
    }
}
