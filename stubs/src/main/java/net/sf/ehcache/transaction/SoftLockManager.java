/*
 * Stand-in for the cache core's interface of the same name: what its soft-lock managers do.
 */
package net.sf.ehcache.transaction;

import java.util.Set;

import net.sf.ehcache.Element;

/**
 * Keeps the soft locks that transactions hold on a cache's keys.
 */
public interface SoftLockManager {

    /**
     * Locks the key for the transaction (once: a second call returns an equal id).
     */
    SoftLockID createSoftLockID(TransactionID transactionID, Object key, Element newElement, Element oldElement);

    /**
     * The lock of that id, or null.
     */
    SoftLock findSoftLockById(SoftLockID softLockId);

    Set<SoftLock> collectAllSoftLocksForTransactionID(TransactionID transactionID);

    /**
     * Forgets the lock.
     */
    void clearSoftLock(SoftLock softLock);
}
