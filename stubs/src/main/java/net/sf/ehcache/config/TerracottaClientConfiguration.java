/*
 * Stand-in for the cache core's class of the same name: the cluster client settings this library reads.
 */
package net.sf.ehcache.config;

/**
 * A cluster client section of a cache manager's configuration.
 */
public class TerracottaClientConfiguration {

    private boolean wanReplication;

    public TerracottaClientConfiguration wanReplication(boolean wanReplication) {
        this.wanReplication = wanReplication;
        return this;
    }

    public boolean isWanReplication() {
        return wanReplication;
    }
}
