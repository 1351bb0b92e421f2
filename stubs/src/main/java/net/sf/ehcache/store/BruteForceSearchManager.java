/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Ehcache;

/**
 * The search manager of a heap cache: it searches by walking the store's elements.
 */
public class BruteForceSearchManager {

    private final Ehcache cache;
    private volatile BruteForceSource source;

    public BruteForceSearchManager(Ehcache cache) {
        this.cache = cache;
    }

    public void setBruteForceSource(BruteForceSource source) {
        this.source = source;
    }
}
