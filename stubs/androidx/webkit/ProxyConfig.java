package androidx.webkit;

import java.util.List;

/** Stand-in for androidx.webkit's ProxyConfig. */
public final class ProxyConfig {
    public List<ProxyRule> rules;
    public List<String> bypassRules;
    public boolean reverseBypass;

    /** A scheme filter and a proxy URL. */
    public static final class ProxyRule {
        public String scheme;
        public String url;
    }
}
