package webkit;

import java.util.List;

/** Stand-in for androidx.webkit's ProxyConfig. */
public final class ProxySettings {
    public List<ProxyRule> rules;
    public List<String> bypassRules;
    public boolean reverseBypass;
}
