/*
 * Stand-in for the cache core's class of the same name: the base of this library's authority stores.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.search.impl.SearchManager;

/**
 * A store of one cache, indexed by a search manager (null when the cache is not searchable).
 */
public abstract class AbstractStore implements Store {

    protected final SearchManager searchManager;
    protected final String cacheName;

    protected AbstractStore(SearchManager searchManager, String cacheName) {
        this.searchManager = searchManager;
        this.cacheName = cacheName;
    }

    /**
     * The bytes the store takes in memory and on disk.
     */
    public long getOccupiedMemory() {
        return getInMemorySizeInBytes() + getOffHeapSizeInBytes() + getOnDiskSizeInBytes();
    }
}
