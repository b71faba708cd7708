package com.talvoro.just.net;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

/**
 * Minimal plain-DNS resolver over UDP/TCP (RFC 1035). No EDNS, no DNSSEC, no DoH —
 * just A/AAAA queries to a fixed list of server IPs.
 *
 * Each query opens a fresh UDP socket (no shared socket state). Servers are tried
 * in order until one of them yields at least one address.
 *
 * Timeouts: a single deadline covers the whole resolve() call; each query's socket
 * timeout is derived from the remaining budget in queryTimeout.
 */
final class PlainDnsResolver {
	private static final int DNS_PORT = 53;

	private static final int CLASS_IN = 1;
	static final int TYPE_A = 1;
	static final int TYPE_AAAA = 28;

	// Bounds for each query's socket timeout.
	private static final int MAX_QUERY_TIMEOUT_MS = 800;
	/**
	 * Also the floor for resolveBudgetMs, so a single query always gets at least this much.
	 */
	static final int MIN_QUERY_TIMEOUT_MS = 300;

	// Configured DNS server IPs.
	private final List<InetAddress> servers;
	// Total time budget for a single resolve() call, across all servers and both
	// address types, so a slow path can't stack per-query timeouts indefinitely.
	private final int resolveBudgetMs;

	// Parses the given DNS server IP strings; invalid entries are skipped with a
	// warning rather than failing outright. A budget below the minimum query
	// timeout is raised to it.
	public PlainDnsResolver(List<String> serverIps, int resolveBudgetMs) {
		List<InetAddress> parsed = new ArrayList<>();
		for (String ip : serverIps) {
			try {
				parsed.add(InetAddress.getByName(ip));
			} catch (Exception ex) {
				NetLog.w("plaindns: ignoring invalid server IP " + ip);
			}
		}
		this.servers = parsed;
		// e.g. a requested budget of 100 ms becomes 300 ms; 2000 ms is kept as is.
		this.resolveBudgetMs = Math.max(MIN_QUERY_TIMEOUT_MS, resolveBudgetMs);
	}

	// Resolves host via the configured plain-DNS servers, issuing A and AAAA
	// queries per server (subject to stop/deadline). Returns the collected
	// addresses; may be empty if nothing resolved within the deadline.
	public List<InetAddress> resolve(String host, BooleanSupplier stop) {
		Set<InetAddress> ips = new LinkedHashSet<>();
		// elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the budget.
		long deadline = SystemClock.elapsedRealtime() + resolveBudgetMs;
		for (InetAddress server : servers) {
			if (shouldStop(stop, deadline)) {
				break;
			}
			// Query A first; AAAA only follows if the A query got a usable response
			// and there is no reason to stop yet.
			boolean gotA = queryInto(ips, server, host, TYPE_A, deadline, stop);
			// An A reply with no A records still counts as usable, so AAAA is still asked of the
			// same server.
			if (gotA && !shouldStop(stop, deadline)) {
				queryInto(ips, server, host, TYPE_AAAA, deadline, stop);
			}
			// Once any address is collected, stop trying further servers.
			if (!ips.isEmpty()) {
				break;
			}
		}
		return new ArrayList<>(ips);
	}

	// True if the resolver should stop early: an external stop was requested,
	// the thread was interrupted, or the deadline passed.
	static boolean shouldStop(BooleanSupplier stop, long deadline) {
		// Checked only between servers and between A and AAAA; a query already in flight is
		// bounded by its socket timeout.
		return stop.getAsBoolean()
				|| Thread.currentThread().isInterrupted()
				|| SystemClock.elapsedRealtime() >= deadline;
	}

	// Issues a single query for host/qtype against one server and merges any parsed
	// addresses into out. Retries over TCP if the UDP response came back truncated
	// (TC bit, RFC 1035 4.2.1). Returns true if a usable response was received.
	// Each query's socket timeout comes from queryTimeout(deadline).
	private boolean queryInto(Set<InetAddress> out, InetAddress server, String host,
			int qtype, long deadline, BooleanSupplier stop) {
		try {
			int timeout = queryTimeout(deadline);
			if (timeout <= 0) {
				return false;
			}
			// Random 16-bit ID (0..65535); parseAddresses discards any reply carrying a different
			// ID.
			int id = ThreadLocalRandom.current().nextInt(1 << 16);
			byte[] query = buildQuery(id, host, qtype);
			byte[] response = queryUdp(server, query, timeout);
			// Honor TC: retry this server over TCP rather than accepting a
			// truncated UDP answer.
			if (response != null && isTruncated(response) && !stop.getAsBoolean()) {
				// Recomputed because the UDP attempt used part of the budget; with none left, the
				// truncated answer is dropped, not parsed.
				int tcpTimeout = queryTimeout(deadline);
				// The same query bytes and ID are reused, so the ID check also applies to the TCP
				// reply.
				response = tcpTimeout > 0 ? queryTcp(server, query, tcpTimeout) : null;
			}
			if (response == null) {
				return false;
			}
			parseAddresses(response, id, host, out);
			// True even if parseAddresses rejected the reply or found no records; only a transport
			// failure or no time left gives false.
			return true;
		} catch (Exception e) {
			NetLog.d("plaindns: query type=" + qtype + " host=" + host + " err=" + e);
		}
		return false;
	}

	// True if the DNS response has the TC (truncation) bit set in its flags field
	// (header bytes 2-3, bit 0x0200), meaning the answer was cut off and should be
	// retried over TCP. Responses too short to contain the flags field return false.
	private static boolean isTruncated(byte[] msg) {
		// Byte 2 is the high byte of the flags, so 0x02 there is flag bit 0x0200.
		return msg.length >= 3 && (msg[2] & 0x02) != 0;
	}

	// Builds a wire-format DNS query message (RFC 1035): 12-byte header with a
	// single recursion-desired question, followed by the hostname's label-encoded
	// QNAME, then QTYPE and QCLASS. host is expected to be an ASCII hostname; each
	// dot-separated label must encode to at most 63 bytes.
	static byte[] buildQuery(int id, String host, int qtype) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((id >> 8) & 0xff);
		out.write(id & 0xff);
		// flags: RD (recursion desired) = 0x0100
		out.write(0x01);
		out.write(0x00);
		out.write(0x00);
		out.write(0x01); // QDCOUNT = 1
		out.write(0x00);
		out.write(0x00); // ANCOUNT = 0
		out.write(0x00);
		out.write(0x00); // NSCOUNT = 0
		out.write(0x00);
		out.write(0x00); // ARCOUNT = 0
		for (String label : host.split("\\.")) {
			byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
			// e.g. "a.bc" encodes as 1 'a' 2 'b' 'c', then the root 0 byte below.
			out.write(bytes.length & 0xff);
			out.write(bytes, 0, bytes.length);
		}
		out.write(0x00); // root
		out.write((qtype >> 8) & 0xff);
		out.write(qtype & 0xff);
		out.write((CLASS_IN >> 8) & 0xff);
		out.write(CLASS_IN & 0xff);
		return out.toByteArray();
	}

	// Checks a response (ID, QR bit, RCODE, first question) and collects A (4-byte)
	// and AAAA (16-byte) RDATA of its answer records into out. Offsets are
	// bounds-checked against resp.length; any other parse failure is caught and
	// logged so it cannot crash the caller.
	static void parseAddresses(byte[] resp, int expectedId, String expectedHost,
			Set<InetAddress> out) {
		try {
			if (resp.length < 12) {
				return;
			}
			int resId = ((resp[0] & 0xff) << 8) | (resp[1] & 0xff);
			if (resId != expectedId) {
				return; // not our response
			}
			int flags = ((resp[2] & 0xff) << 8) | (resp[3] & 0xff);
			// 0x8000 is QR, set on responses; the low four bits are RCODE, where 0 means no error.
			if ((flags & 0x8000) == 0 || (flags & 0x000f) != 0) {
				return; // not a response, or RCODE != NOERROR
			}
			int qdcount = ((resp[4] & 0xff) << 8) | (resp[5] & 0xff);
			int ancount = ((resp[6] & 0xff) << 8) | (resp[7] & 0xff);

			int pos = 12;
			for (int i = 0; i < qdcount; i++) {
				// Validate the question before trusting the answers: its QNAME must
				// match the sent host. Reject mismatched replies otherwise.
				if (i == 0 && !questionMatches(resp, pos, expectedHost)) {
					return;
				}
				pos = skipName(resp, pos);
				pos += 4; // qtype + qclass
			}
			for (int i = 0; i < ancount && pos < resp.length; i++) {
				pos = skipName(resp, pos);
				if (pos + 10 > resp.length) {
					return;
				}
				int type = ((resp[pos] & 0xff) << 8) | (resp[pos + 1] & 0xff);
				// After the name: TYPE(2) CLASS(2) TTL(4) RDLENGTH(2), so type sits at pos and
				// rdlength at pos+8.
				int rdlength = ((resp[pos + 8] & 0xff) << 8) | (resp[pos + 9] & 0xff);
				int rdataPos = pos + 10;
				pos = rdataPos + rdlength;
				if (pos > resp.length) {
					return;
				}
				// Other record types, e.g. CNAME, are skipped; A/AAAA with the wrong RDATA length
				// are ignored.
				if (type == TYPE_A && rdlength == 4) {
					byte[] addr = new byte[4];
					System.arraycopy(resp, rdataPos, addr, 0, 4);
					// Use the (validated) query hostname rather than the response's
					// answer name.
					out.add(InetAddress.getByAddress(expectedHost, addr));
				} else if (type == TYPE_AAAA && rdlength == 16) {
					byte[] addr = new byte[16];
					System.arraycopy(resp, rdataPos, addr, 0, 16);
					out.add(InetAddress.getByAddress(expectedHost, addr));
				}
			}
		} catch (Exception e) {
			NetLog.d("plaindns: parse error: " + e);
		}
	}

	// Returns the remaining budget clamped to [MIN_QUERY_TIMEOUT_MS,
	// MAX_QUERY_TIMEOUT_MS] in ms, or 0 if the deadline has already passed
	// (caller should skip the query entirely).
	private static int queryTimeout(long deadline) {
		long remaining = deadline - SystemClock.elapsedRealtime();
		if (remaining <= 0) {
			return 0;
		}
		// e.g. 1500 ms left gives 800; 120 ms left still gives 300, so the last query may end up
		// to about 300 ms after the deadline.
		long capped = Math.min(MAX_QUERY_TIMEOUT_MS, remaining);
		// At least MIN_QUERY_TIMEOUT_MS to avoid spurious immediate socket timeouts.
		return (int) Math.max(MIN_QUERY_TIMEOUT_MS, capped);
	}

	// Sends query over UDP to server:DNS_PORT and returns the raw response bytes,
	// or null if nothing was received before timeoutMs elapsed or on error.
	private static byte[] queryUdp(InetAddress server, byte[] query, int timeoutMs) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.connect(server, DNS_PORT);
			socket.setSoTimeout(timeoutMs);
			socket.send(new DatagramPacket(query, query.length));
			// A longer datagram is cut to 4096 bytes; only the received length is copied out.
			byte[] buf = new byte[4096];
			DatagramPacket pkt = new DatagramPacket(buf, buf.length);
			socket.receive(pkt);
			return Arrays.copyOf(buf, pkt.getLength());
		} catch (Exception e) {
			return null;
		}
	}

	// Sends query over TCP (2-byte length-prefixed DNS message framing, RFC 1035
	// 4.2.2) to server:DNS_PORT and returns the response, or null on error/timeout.
	private static byte[] queryTcp(InetAddress server, byte[] query, int timeoutMs) {
		try (Socket socket = new Socket()) {
			// The same timeout bounds the connect and each later read separately, not the exchange
			// as a whole.
			socket.connect(new InetSocketAddress(server, DNS_PORT), timeoutMs);
			socket.setSoTimeout(timeoutMs);
			OutputStream out = socket.getOutputStream();
			out.write((query.length >> 8) & 0xff);
			out.write(query.length & 0xff);
			out.write(query);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Big-endian two-byte length, so a reply is at most 65535 bytes; readFully throws if
			// the stream ends early.
			int len = (in.readUnsignedByte() << 8) | in.readUnsignedByte();
			byte[] resp = new byte[len];
			in.readFully(resp);
			return resp;
		} catch (Exception e) {
			return null;
		}
	}

	// True if the question section's QNAME decodes (RFC 1035 label encoding) to
	// expected (i.e. to the hostname actually sent in the query), case-insensitively.
	private static boolean questionMatches(byte[] resp, int startPos, String expected) {
		StringBuilder name = new StringBuilder();
		int pos = startPos;
		while (pos < resp.length) {
			int len = resp[pos] & 0xff;
			if (len == 0) {
				break;
			}
			if ((len & 0xc0) == 0xc0) {
				// Compression pointer: accepted as matching without following it.
				return true;
			}
			if (pos + 1 + len > resp.length) {
				return false;
			}
			if (name.length() > 0) {
				name.append('.');
			}
			name.append(new String(resp, pos + 1, len, StandardCharsets.US_ASCII));
			pos += 1 + len;
		}
		return name.toString().equalsIgnoreCase(expected);
	}

	// Advances pos past a length-prefixed (or compression-pointer) DNS name at the
	// given offset, returning the offset of the first byte after the name. A 2-byte
	// compression pointer (0xC0 prefix) ends the name immediately.
	private static int skipName(byte[] msg, int pos) {
		while (pos < msg.length) {
			int len = msg[pos] & 0xff;
			if (len == 0) {
				return pos + 1;
			}
			if ((len & 0xc0) == 0xc0) {
				return pos + 2; // 2-byte compression pointer
			}
			pos += 1 + len;
		}
		// A name running past the end yields an offset beyond msg.length; the callers' bounds
		// checks then stop parsing.
		return pos;
	}
}
