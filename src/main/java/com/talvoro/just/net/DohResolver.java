package com.talvoro.just.net;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * DNS-over-HTTPS resolver (RFC 8484, GET with {@code ?dns=}): A then AAAA queries in
 * wire format, built and parsed by {@link PlainDnsResolver}.
 *
 * Providers are tried in order until one yields at least one address; a single
 * deadline covers the whole resolve() call. A provider with bootstrap IPs is reached
 * at those IPs (TLS still sends SNI for, and verifies, the provider's own host);
 * without, its host is resolved by the system. http:// providers skip TLS.
 */
final class DohResolver {
	// RFC 8484 4.1: a DoH query uses DNS ID 0 so that responses are cache-friendly.
	private static final int QUERY_ID = 0;

	private final List<NetworkConfig.DohProvider> providers;
	private final int resolveBudgetMs;

	public DohResolver(List<NetworkConfig.DohProvider> providers, int resolveBudgetMs) {
		this.providers = providers;
		this.resolveBudgetMs = Math.max(PlainDnsResolver.MIN_QUERY_TIMEOUT_MS, resolveBudgetMs);
	}

	// Resolves host through the providers in order (subject to cancelled/deadline).
	// Returns the collected addresses; may be empty.
	public List<InetAddress> resolve(String host, BooleanSupplier cancelled) {
		Set<InetAddress> ips = new LinkedHashSet<>();
		long deadline = SystemClock.elapsedRealtime() + resolveBudgetMs;
		for (NetworkConfig.DohProvider provider : providers) {
			if (PlainDnsResolver.shouldStop(cancelled, deadline)) {
				break;
			}
			// As with plain DNS, AAAA only follows a usable A response.
			if (queryInto(ips, provider, host, PlainDnsResolver.TYPE_A, deadline)
					&& !PlainDnsResolver.shouldStop(cancelled, deadline)) {
				queryInto(ips, provider, host, PlainDnsResolver.TYPE_AAAA, deadline);
			}
			if (!ips.isEmpty()) {
				break;
			}
		}
		return new ArrayList<>(ips);
	}

	// One query against one provider, merged into out. True if a response was received.
	private static boolean queryInto(Set<InetAddress> out, NetworkConfig.DohProvider provider, String host,
			int qtype, long deadline) {
		try {
			byte[] query = PlainDnsResolver.buildQuery(QUERY_ID, host, qtype);
			byte[] response = fetch(provider, Base64.getUrlEncoder().withoutPadding().encodeToString(query), deadline);
			PlainDnsResolver.parseAddresses(response, QUERY_ID, host, out);
			return true;
		} catch (Exception e) {
			NetLog.d("doh: " + provider.url + " type=" + qtype + " host=" + host + " err=" + e);
			return false;
		}
	}

	// GET <url>?dns=<query> from the provider's addresses in turn; the body of the first 200 answer.
	private static byte[] fetch(NetworkConfig.DohProvider provider, String dns, long deadline) throws IOException {
		URL url = new URL(provider.url);
		boolean tls = "https".equalsIgnoreCase(url.getProtocol());
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		String target = (url.getPath().isEmpty() ? "/" : url.getPath())
				+ (url.getQuery() == null ? "?" : "?" + url.getQuery() + "&") + "dns=" + dns;
		List<InetAddress> addresses = provider.bootstrap.isEmpty()
				? Arrays.asList(InetAddress.getAllByName(url.getHost())) : provider.bootstrap;
		IOException last = new IOException("no address for " + url.getHost());
		for (InetAddress address : addresses) {
			int timeout = (int) (deadline - SystemClock.elapsedRealtime());
			if (timeout <= 0) {
				break;
			}
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(address, port), timeout);
				socket.setSoTimeout(timeout);
				if (tls) {
					socket = startTls(socket, url.getHost(), port);
				}
				return exchange(socket, url.getAuthority(), target);
			} catch (IOException e) {
				last = e;
			} finally {
				closeQuietly(socket);
			}
		}
		throw last;
	}

	// TLS with SNI for the provider's host, then the hostname check against its certificate.
	private static Socket startTls(Socket tcp, String host, int port) throws IOException {
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(tcp, host, port, true);
		SSLParameters params = ssl.getSSLParameters();
		params.setServerNames(Collections.singletonList(new SNIHostName(host)));
		ssl.setSSLParameters(params);
		ssl.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
			ssl.close();
			throw new SSLPeerUnverifiedException("certificate does not match " + host);
		}
		return ssl;
	}

	// One HTTP/1.1 request on the connection; returns the body of a 200 response.
	private static byte[] exchange(Socket socket, String authority, String target) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(("GET " + target + " HTTP/1.1\r\nHost: " + authority
				+ "\r\naccept: application/dns-message\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		String status = LocalProxyServer.readLine(in);
		if (status == null || !status.matches("HTTP/\\d(\\.\\d)? 200( .*)?")) {
			throw new IOException("DoH answered " + status);
		}
		int length = -1;
		boolean chunked = false;
		String header;
		while ((header = LocalProxyServer.readLine(in)) != null && !header.isEmpty()) {
			String lower = header.toLowerCase(Locale.ROOT);
			if (lower.startsWith("content-length:")) {
				length = Integer.parseInt(lower.substring(15).trim());
			} else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
				chunked = true;
			}
		}
		if (!chunked) {
			return length >= 0 ? in.readNBytes(length) : in.readAllBytes();
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int size;
		while ((size = Integer.parseInt(LocalProxyServer.readLine(in).split(";")[0].trim(), 16)) > 0) {
			body.write(in.readNBytes(size));
			LocalProxyServer.readLine(in); // CRLF after the chunk
		}
		return body.toByteArray();
	}

	private static void closeQuietly(Closeable c) {
		try { c.close(); } catch (Exception ignored) {}
	}
}
