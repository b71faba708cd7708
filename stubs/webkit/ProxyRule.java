package webkit;

/** Stand-in for androidx.webkit's ProxyConfig.ProxyRule: a scheme filter and a proxy URL. */
public final class ProxyRule {
    public String scheme;
    public String url;
}
