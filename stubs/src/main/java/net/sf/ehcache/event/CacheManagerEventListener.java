/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.event;

import net.sf.ehcache.CacheException;

/**
 * Hears of a cache manager's life cycle.
 */
public interface CacheManagerEventListener {

    void dispose() throws CacheException;

    void notifyCacheAdded(String cacheName);

    void notifyCacheRemoved(String cacheName);
}
