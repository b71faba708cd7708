package com.talvoro.just.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talvoro.just.TestApp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HostResolverTest {
    static final String APP_HOST = "helix.talvoro.com";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);
    private final ExecutorService lookups = Executors.newCachedThreadPool();
    private final List<Closeable> servers = new ArrayList<>();
    private int port; // every upstream listens on this port, at its own loopback address
    private SSLContext defaultTls;

    interface Responder {
        byte[] answer(byte[] query) throws Exception;
    }

    interface IoLoop {
        void run() throws Exception;
    }

    @Before
    public void setUp() {
        TestApp.settings.putAll(Map.of("validate_tls", false, "system_first_grace_ms", 0,
                "happy_eyeballs_stagger_ms", 200, "connect_timeout_ms", 1000, "resolve_timeout_ms", 1000,
                "overall_race_deadline_ms", 3000, "cache_ttl_ms", 60_000, "pinned_ips", new String[0],
                "doh_providers", new String[0], "plain_dns_servers", new String[0]));
    }

    @After
    public void tearDown() throws Exception {
        for (Closeable server : servers) server.close();
        scheduler.shutdownNow();
        lookups.shutdownNow();
        TestApp.settings.clear();
        if (defaultTls != null) SSLContext.setDefault(defaultTls);
    }

    private HostResolver resolver(String... strategies) {
        TestApp.settings.put("resolution_strategies", strategies);
        return new HostResolver(NetworkConfig.load(app), APP_HOST, List.of(APP_HOST, "*.talvoro.com"), scheduler, lookups);
    }

    private ServerSocket listen(String ip) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ip));
        port = server.getLocalPort();
        servers.add(server);
        return server;
    }

    private String connectedIp(HostResolver resolver, String host) throws IOException {
        try (Socket socket = resolver.connect(host, port)) {
            return socket.getInetAddress().getHostAddress();
        }
    }

    private static void daemon(IoLoop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception closed) {
                // the server was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The answer to a query: its id and question, then an A or AAAA record for each address of the asked type. */
    static byte[] answer(byte[] query, int flags, String... ips) throws IOException {
        int qtype = query[query.length - 3];
        List<byte[]> records = new ArrayList<>();
        for (String ip : ips) {
            byte[] address = InetAddress.getByName(ip).getAddress();
            if (address.length == (qtype == 1 ? 4 : 16)) records.add(address);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, 2);
        out.writeBytes(new byte[] {(byte) (flags >> 8), (byte) flags, 0, 1, 0, (byte) records.size(), 0, 0, 0, 0});
        out.write(query, 12, query.length - 12);
        for (byte[] address : records) {
            out.writeBytes(new byte[] {(byte) 0xc0, 12, 0, (byte) qtype, 0, 1, 0, 0, 0, 60, 0, (byte) address.length});
            out.writeBytes(address);
        }
        return out.toByteArray();
    }

    /** A DNS server on ip:53 answering UDP queries with udp and TCP ones with tcp. */
    private void dns(String ip, Responder udp, Responder tcp) throws IOException {
        DatagramSocket datagrams = new DatagramSocket(new InetSocketAddress(ip, 53));
        ServerSocket stream = new ServerSocket(53, 5, InetAddress.getByName(ip));
        servers.add(datagrams);
        servers.add(stream);
        daemon(() -> {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                datagrams.receive(packet);
                byte[] reply = udp.answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                datagrams.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        });
        daemon(() -> {
            while (true) {
                try (Socket client = stream.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    byte[] query = in.readNBytes(in.readUnsignedShort());
                    byte[] reply = tcp.answer(query);
                    DataOutputStream out = new DataOutputStream(client.getOutputStream());
                    out.writeShort(reply.length);
                    out.write(reply);
                }
            }
        });
    }

    /** Makes the default TLS context trust the test certificate (helix.talvoro.com, doh.test); returns it. */
    private SSLContext trustTestCertificate() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/tls.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        defaultTls = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        return tls;
    }

    @Test
    public void raceWinnerIsCachedUntilItFailsOrExpires() throws Exception {
        TestApp.settings.put("pinned_ips", new String[] {"127.0.0.2", "127.0.0.3"});
        ServerSocket first = listen("127.0.0.2");
        listen("127.0.0.3");
        HostResolver resolver = resolver("pinned");
        assertEquals("127.0.0.2", connectedIp(resolver, APP_HOST));
        first.close();
        assertEquals("127.0.0.3", connectedIp(resolver, APP_HOST)); // stale winner dropped, raced again
        listen("127.0.0.2");
        assertEquals("127.0.0.3", connectedIp(resolver, APP_HOST)); // cached winner still connects: no race
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertEquals("127.0.0.2", connectedIp(resolver, APP_HOST)); // expired: raced again
    }

    @Test
    public void concurrentCallersShareOneRace() throws Exception {
        listen("127.0.0.2");
        AtomicInteger addressQueries = new AtomicInteger();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        dns("127.0.0.53", query -> {
            if (query[query.length - 3] == 1 && addressQueries.incrementAndGet() == 1) {
                asked.countDown();
                release.await(5, TimeUnit.SECONDS);
            }
            return answer(query, 0x8180, "127.0.0.2");
        }, null);
        TestApp.settings.put("plain_dns_servers", new String[] {"127.0.0.53"});
        TestApp.settings.put("cache_ttl_ms", 0);
        HostResolver resolver = resolver("plaindns");
        List<String> connected = Collections.synchronizedList(new ArrayList<>());
        List<Thread> callers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Thread caller = new Thread(() -> {
                try {
                    connected.add(connectedIp(resolver, APP_HOST));
                } catch (IOException ignored) {
                    // counted as missing below
                }
            });
            caller.start();
            callers.add(caller);
            asked.await(5, TimeUnit.SECONDS); // the first caller leads the race
        }
        for (int i = 0; i < 500 && (callers.get(1).getState() != Thread.State.TIMED_WAITING
                || callers.get(2).getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(10); // until the other two wait on the leader's race
        }
        release.countDown();
        for (Thread caller : callers) caller.join(5000);
        assertEquals(List.of("127.0.0.2", "127.0.0.2", "127.0.0.2"), connected);
        assertEquals(1, addressQueries.get());
    }

    @Test
    public void unmanagedHostUsesSystemResolutionWithoutCache() throws Exception {
        TestApp.settings.put("pinned_ips", new String[] {"127.0.0.2"});
        listen("127.0.0.1");
        HostResolver resolver = resolver("pinned");
        assertEquals("127.0.0.1", connectedIp(resolver, "localhost"));
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(resolver, "cache").isEmpty());
    }

    @Test
    public void pinnedIpsServeTheAppHostOnly() throws Exception {
        TestApp.settings.put("pinned_ips", new String[] {"[bad", "127.0.0.2"});
        listen("127.0.0.2");
        HostResolver resolver = resolver("pinned");
        assertEquals("127.0.0.2", connectedIp(resolver, APP_HOST));
        assertThrows(IOException.class, () -> resolver.connect("cdn.talvoro.com", port));
    }

    @Test
    public void plainDnsIgnoresBadAnswersAndRetriesTruncatedOverTcp() throws Exception {
        listen("127.0.0.2");
        dns("127.0.0.53", query -> answer(query, 0x8380), query -> answer(query, 0x8180, "127.0.0.2"));
        Responder[] bad = {
            query -> {
                byte[] reply = answer(query, 0x8180, "127.0.0.9");
                reply[1] ^= 1; // another id
                return reply;
            },
            query -> {
                byte[] reply = answer(query, 0x8180, "127.0.0.9");
                reply[13] = 'x'; // another question
                return reply;
            },
            query -> answer(query, 0x8182, "127.0.0.9") // SERVFAIL
        };
        int[] mode = {0};
        dns("127.0.0.54", query -> bad[mode[0]].answer(query), null);
        TestApp.settings.put("plain_dns_servers", new String[] {"127.0.0.54", "127.0.0.53"});
        for (mode[0] = 0; mode[0] < bad.length; mode[0]++) {
            assertEquals("127.0.0.2", connectedIp(resolver("plaindns"), APP_HOST));
        }
    }

    @Test
    public void dohResolvesThroughProvidersInOrder() throws Exception {
        listen("127.0.0.2");
        HttpServer doh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer secureDoh = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureDoh.setHttpsConfigurator(new HttpsConfigurator(trustTestCertificate()));
        for (HttpServer server : new HttpServer[] {doh, secureDoh}) {
            server.createContext("/dns-query", exchange -> {
                byte[] query = Base64.getUrlDecoder().decode(exchange.getRequestURI().getQuery().substring(4));
                boolean dnsMessage = "application/dns-message".equals(exchange.getRequestHeaders().getFirst("accept"));
                byte[] body = answer(query, 0x8180, "127.0.0.2", "::1");
                exchange.sendResponseHeaders(dnsMessage ? 200 : 415, server == doh ? body.length : 0);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            servers.add(() -> server.stop(0));
        }
        String path = ":" + doh.getAddress().getPort() + "/dns-query";
        String securePath = ":" + secureDoh.getAddress().getPort() + "/dns-query";
        String[][] working = {
            {"http://127.0.0.1:1/dns-query", "http://localhost" + path}, // the first fails, the next answers
            {"http://doh.test" + path + "|127.0.0.1"},
            {"https://doh.test" + securePath + "|127.0.0.1"},
        };
        for (String[] providers : working) {
            TestApp.settings.put("doh_providers", providers);
            assertEquals("127.0.0.2", connectedIp(resolver("doh"), APP_HOST));
        }
        TestApp.settings.put("doh_providers", new String[] {"https://dns.example.test" + securePath + "|127.0.0.1"});
        HostResolver resolver = resolver("doh");
        assertThrows(IOException.class, () -> resolver.connect(APP_HOST, port)); // certificate is not for that host
    }

    @Test
    public void validateTlsRejectsCandidateWithoutValidTls() throws Exception {
        SSLContext tls = trustTestCertificate();
        listen("127.0.0.2"); // answers no TLS
        ServerSocket secure = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.3"));
        servers.add(secure);
        daemon(() -> {
            while (true) {
                SSLSocket client = (SSLSocket) secure.accept();
                daemon(() -> {
                    try (client) {
                        client.startHandshake();
                        client.getInputStream().read();
                    }
                });
            }
        });
        TestApp.settings.put("pinned_ips", new String[] {"127.0.0.2", "127.0.0.3"});
        TestApp.settings.put("validate_tls", true);
        assertEquals("127.0.0.3", connectedIp(resolver("pinned"), APP_HOST));
    }

    @Test
    public void configDropsUnknownStrategiesBlankEntriesAndBadBootstrapIps() throws Exception {
        TestApp.settings.put("resolution_strategies", new String[] {" System ", "carrier-pigeon", " ", "DOH", "doh"});
        TestApp.settings.put("pinned_ips", new String[] {"127.0.0.2", " ", ""});
        TestApp.settings.put("doh_providers", new String[] {
            "http://127.0.0.1:8053/dns-query|127.0.0.1, [bad ,::1", " ", "http://localhost:8053/q"});
        NetworkConfig config = NetworkConfig.load(app);
        assertEquals(List.of("system", "doh"), new ArrayList<>(config.strategies));
        assertEquals(List.of("127.0.0.2"), config.pinnedIps);
        assertEquals(2, config.dohProviders.size());
        assertEquals("http://127.0.0.1:8053/dns-query", config.dohProviders.get(0).url);
        assertEquals(List.of(InetAddress.getByName("127.0.0.1"), InetAddress.getByName("::1")),
                config.dohProviders.get(0).bootstrap);
        assertTrue(config.dohProviders.get(1).bootstrap.isEmpty());
    }
}
