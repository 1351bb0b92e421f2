/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache;

import net.sf.ehcache.store.Store;

/**
 * Gives code outside the cache the store a cache currently uses.
 */
public class CacheStoreHelper {

    private final Cache cache;

    public CacheStoreHelper(Cache cache) {
        this.cache = cache;
    }

    public Store getStore() {
        return cache.getStore();
    }
}
