/*
 * Stand-in for the cache core's type of the same name: only what this library calls.
 */
package net.sf.ehcache.store;

/**
 * Outcomes of store operations, counted by operation statistics.
 */
public interface StoreOperationOutcomes {

    enum GetOutcome { HIT, MISS }

    enum PutOutcome { ADDED, UPDATED }

    enum RemoveOutcome { SUCCESS }
}
