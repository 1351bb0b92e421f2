/*
 * Stand-in for the cache core's class of the same name: the cluster client settings this library reads.
 */
package net.sf.ehcache.config;

/**
 * A cluster client section of a cache manager's configuration: where the cluster is, and whether
 * it replicates over a WAN.
 */
public class TerracottaClientConfiguration {

    private String url;
    private boolean wanReplication;

    public TerracottaClientConfiguration url(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public TerracottaClientConfiguration wanReplication(boolean wanReplication) {
        this.wanReplication = wanReplication;
        return this;
    }

    public boolean isWanReplication() {
        return wanReplication;
    }
}
