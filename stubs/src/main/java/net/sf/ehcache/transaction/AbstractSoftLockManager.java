/*
 * Stand-in for the cache core's class of the same name: a soft-lock manager over two maps.
 */
package net.sf.ehcache.transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import net.sf.ehcache.Element;

/**
 * Keeps every lock in the subclass's lock map, and marks in its new-key map the locks of keys that
 * did not exist before their transaction.
 */
public abstract class AbstractSoftLockManager implements SoftLockManager {

    private final SoftLockFactory lockFactory;

    /**
     * @param cacheName the cache whose keys are locked
     */
    protected AbstractSoftLockManager(String cacheName, SoftLockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    protected abstract ConcurrentMap<SoftLockID, SoftLock> getAllLocks();

    protected abstract ConcurrentMap<SoftLockID, Boolean> getNewKeyLocks();

    /**
     * Locks the key for the transaction (once: a second call returns an equal id).
     */
    public SoftLockID createSoftLockID(TransactionID transactionID, Object key, Element newElement, Element oldElement) {
        SoftLockID softLockId = new SoftLockID(transactionID, key, newElement, oldElement);
        if (getAllLocks().putIfAbsent(softLockId, lockFactory.newSoftLock(this, key)) == null && oldElement == null) {
            getNewKeyLocks().put(softLockId, Boolean.TRUE);
        }
        return softLockId;
    }

    public SoftLock findSoftLockById(SoftLockID softLockId) {
        return getAllLocks().get(softLockId);
    }

    public void clearSoftLock(SoftLock softLock) {
        for (Map.Entry<SoftLockID, SoftLock> entry : getAllLocks().entrySet()) {
            if (entry.getValue() == softLock) {
                getAllLocks().remove(entry.getKey());
                getNewKeyLocks().remove(entry.getKey());
            }
        }
    }
}
