/*
 * Stand-in for the cache core's class of the same name: holds the pinning setting this library reads.
 */
package net.sf.ehcache.config;

/**
 * A cache's pinning section: where its entries are kept from eviction.
 */
public class PinningConfiguration {

    /**
     * Pinned in local memory, or anywhere in the cache.
     */
    public enum Store { LOCALMEMORY, INCACHE }

    private Store store;

    public PinningConfiguration store(Store store) {
        this.store = store;
        return this;
    }

    public Store getStore() {
        return store;
    }
}
