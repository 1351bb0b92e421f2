/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.terracotta;

import net.sf.ehcache.cluster.ClusterTopology;

/**
 * A cache manager's connection to the cluster.
 */
public interface ClusteredInstanceFactory {

    ClusterTopology getTopology();

    /**
     * Puts a cache of the manager into the cluster (a cache with distributed persistence).
     */
    void registerCache(String cacheManagerName, String cacheName);

    /**
     * @return false when the cluster holds no such cache
     */
    boolean destroyCache(String cacheManagerName, String cacheName);

    /**
     * Disconnects; later calls do nothing.
     */
    void shutdown();
}
