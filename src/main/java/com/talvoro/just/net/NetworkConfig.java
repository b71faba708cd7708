/*
 * Builds a settings holder from Android resources, read once by load and then kept in final
 * fields. load trims and filters the string arrays, keeps only recognised strategy names in
 * lowercase and in first-seen order, and parses each DoH entry of the form url|ip,ip into a
 * DohProvider with its bootstrap addresses. The numeric and boolean settings are copied as they
 * are. Callers then read the public fields or ask hasStrategy whether a strategy was configured.
 */
package com.talvoro.just.net;

import android.content.Context;
import android.content.res.Resources;

import com.talvoro.just.R;

import java.net.InetAddress;
import java.util.List;

/**
     DNS resolution and routing settings, read from the app's resources.
*/
public final class NetworkConfig {

    /**
     * These are lowercase because load lowercases each configured name before it looks it up in
     * KNOWN_STRATEGIES.
     */
    public static final String STRATEGY_SYSTEM = "system";
    public static final String STRATEGY_PINNED = "pinned";
    public static final String STRATEGY_DOH = "doh";
    public static final String STRATEGY_PLAIN_DNS = "plaindns";

    /**
     * load uses this only as a filter: any configured name not in this set is logged and dropped.
     */
    private static final java.util.Set<String> KNOWN_STRATEGIES = new java.util.HashSet<>(
            java.util.Arrays.asList(
                    STRATEGY_SYSTEM,
                    STRATEGY_PINNED,
                    STRATEGY_DOH,
                    STRATEGY_PLAIN_DNS));

    /** Master switch; disabled = direct route. */
    public final boolean enabled;
    /** Ordered strategies (see STRATEGY_* constants). */
    public final java.util.Set<String> strategies;
    /** Fixed IPs configured in resources. */
    public final List<String> pinnedIps;
    /** Host patterns for the local CONNECT proxy (wildcards allowed). */
    public final List<String> proxyHostPatterns;
    /** DoH providers, ordered; each may carry pre-resolved bootstrap IPs. */
    public final List<DohProvider> dohProviders;
    /** DNS servers for the plain DNS strategy. */
    public final List<String> plainDnsServers;
    /**
     * Copied unchanged from the integer resources of matching names; load does not check their
     * ranges.
     */
    public final int resolveTimeoutMs;
    public final int connectTimeoutMs;
    public final int happyEyeballsStaggerMs;
    public final int overallRaceDeadlineMs;
    public final int cacheTtlMs;
    public final int maxRescueAttempts;
    public final int systemFirstGraceMs;
    /** Whether TLS is validated on managed connections. */
    public final boolean validateTls;

    /**
     * Private, so load is the only way to get an instance.
     */
    private NetworkConfig(boolean enabled, java.util.Set<String> strategies, List<String> pinnedIps,
            List<String> proxyHostPatterns, List<DohProvider> dohProviders, List<String> plainDnsServers,
            int resolveTimeoutMs, int connectTimeoutMs,
            int happyEyeballsStaggerMs, int overallRaceDeadlineMs, int cacheTtlMs,
            int maxRescueAttempts, int systemFirstGraceMs, boolean validateTls) {
        this.enabled = enabled;
        this.strategies = strategies;
        this.pinnedIps = pinnedIps;
        this.proxyHostPatterns = proxyHostPatterns;
        this.dohProviders = dohProviders;
        this.plainDnsServers = plainDnsServers;
        this.resolveTimeoutMs = resolveTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.happyEyeballsStaggerMs = happyEyeballsStaggerMs;
        this.overallRaceDeadlineMs = overallRaceDeadlineMs;
        this.cacheTtlMs = cacheTtlMs;
        this.maxRescueAttempts = maxRescueAttempts;
        this.systemFirstGraceMs = systemFirstGraceMs;
        this.validateTls = validateTls;
    }

    /** A DoH provider: the resolver URL plus optional pre-resolved bootstrap IPs. */
    public static final class DohProvider {
        public final String url;
        public final List<InetAddress> bootstrap;

        public DohProvider(String url, List<InetAddress> bootstrap) {
            this.url = url;
            this.bootstrap = bootstrap;
        }

        @Override
        public String toString() {
            // The bootstrap part appears only when addresses exist, so the text mirrors the
            // resource form: a bare URL, or the URL followed by "|" and the address list.
            return url + (bootstrap.isEmpty() ? "" : "|" + bootstrap);
        }
    }

    /**
     * Always returns a new list, never null: a null array gives an empty list, and null or blank
     * entries are dropped. For example {" a ", "", null} becomes ["a"].
     */
    private static List<String> cleanList(String[] raw) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        if (raw != null) {
            for (String s : raw) {
                if (s != null && !s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    public static NetworkConfig load(Context context) {
        Resources res = context.getResources();

        boolean enabled = res.getBoolean(R.bool.resolution_enabled);

        // The LinkedHashSet keeps the resource order and drops repeats after normalising, so
        // {"DoH", " system", "doh"} gives [doh, system].
        java.util.Set<String> strategies = new java.util.LinkedHashSet<>();
        for (String s : res.getStringArray(R.array.resolution_strategies)) {
            if (s == null) continue;
            String low = s.trim().toLowerCase();
            if (low.isEmpty()) continue;
            if (KNOWN_STRATEGIES.contains(low)) {
                strategies.add(low);
            } else {
                NetLog.w("Ignoring unknown resolution strategy: " + low);
            }
        }

        List<String> pinned = cleanList(res.getStringArray(R.array.pinned_ips));
        List<String> managed = cleanList(res.getStringArray(R.array.proxy_host_patterns));
        List<String> plainDns = cleanList(res.getStringArray(R.array.plain_dns_servers));

        java.util.ArrayList<DohProvider> dohProviders = new java.util.ArrayList<>();
        for (String raw : cleanList(res.getStringArray(R.array.doh_providers))) {
            // Only the first '|' splits the entry: the text before it is the URL, and the text
            // after it is a comma list of addresses.
            int split = raw.indexOf('|');
            String url = (split >= 0 ? raw.substring(0, split) : raw).trim();
            if (url.isEmpty()) continue;
            java.util.ArrayList<InetAddress> boot = new java.util.ArrayList<>();
            if (split >= 0) {
                for (String ip : raw.substring(split + 1).split(",")) {
                    ip = ip.trim();
                    if (ip.isEmpty()) continue;
                    try {
                        // InetAddress.getByName accepts IP literals directly; it may also try to
                        // look up a non-literal name. Any entry it rejects is logged and skipped,
                        // and the provider is still kept.
                        boot.add(InetAddress.getByName(ip));
                    } catch (Exception e) {
                        NetLog.w("Ignoring invalid DoH bootstrap IP " + ip + " for " + url);
                    }
                }
            }
            // An entry without '|' gets an empty bootstrap list, never null, so toString can
            // safely call isEmpty on it.
            dohProviders.add(new DohProvider(url, boot));
        }

        // The arguments are positional, so their order must match the constructor parameters
        // exactly; swapping two int settings would still compile.
        return new NetworkConfig(
                enabled,
                strategies,
                pinned,
                managed,
                dohProviders,
                plainDns,
                res.getInteger(R.integer.resolve_timeout_ms),
                res.getInteger(R.integer.connect_timeout_ms),
                res.getInteger(R.integer.happy_eyeballs_stagger_ms),
                res.getInteger(R.integer.overall_race_deadline_ms),
                res.getInteger(R.integer.cache_ttl_ms),
                res.getInteger(R.integer.max_rescue_attempts),
                res.getInteger(R.integer.system_first_grace_ms),
                res.getBoolean(R.bool.validate_tls));
    }

    /**
     * The match is exact and case-sensitive against the stored lowercase names, so pass one of the
     * STRATEGY_* constants.
     */
    public boolean hasStrategy(String name) {
        return strategies.contains(name);
    }

    @Override
    public String toString() {
        return "NetworkConfig{enabled=" + enabled
                + ", strategies=" + strategies
                + ", pinnedIps=" + pinnedIps
                + ", dohProviders=" + dohProviders
                + ", plainDnsServers=" + plainDnsServers
                + ", proxyHostPatterns=" + proxyHostPatterns
                + ", resolveTimeoutMs=" + resolveTimeoutMs
                + ", connectTimeoutMs=" + connectTimeoutMs
                + ", staggerMs=" + happyEyeballsStaggerMs
                + ", raceDeadlineMs=" + overallRaceDeadlineMs
                + ", cacheTtlMs=" + cacheTtlMs
                + ", maxRescueAttempts=" + maxRescueAttempts
                + ", systemFirstGraceMs=" + systemFirstGraceMs
                + ", validateTls=" + validateTls
                + "}";
    }
}
