/*
 * Stand-in for the cache core's type of the same name: only what this library calls.
 */
package net.sf.ehcache;

/**
 * Outcomes of cache-level operations, counted by operation statistics.
 */
public interface CacheOperationOutcomes {

    /**
     * An element evicted from the cache.
     */
    enum EvictionOutcome { SUCCESS }
}
