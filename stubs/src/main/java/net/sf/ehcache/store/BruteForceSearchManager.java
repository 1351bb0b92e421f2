/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Ehcache;

/**
 * The search manager of a heap cache. The heap stores of this stand-in cannot be searched, so it
 * keeps nothing.
 */
public class BruteForceSearchManager {

    public BruteForceSearchManager(Ehcache cache) {
    }

    public void setBruteForceSource(BruteForceSource source) {
    }
}
