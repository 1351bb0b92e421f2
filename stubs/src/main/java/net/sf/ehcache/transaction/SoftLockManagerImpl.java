/*
 * Stand-in for the cache core's class of the same name: the soft-lock manager of a cache that is not restartable.
 */
package net.sf.ehcache.transaction;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the locks in memory.
 */
public class SoftLockManagerImpl extends AbstractSoftLockManager {

    private final ConcurrentMap<SoftLockID, SoftLock> allLocks = new ConcurrentHashMap<SoftLockID, SoftLock>();
    private final ConcurrentMap<SoftLockID, Boolean> newKeyLocks = new ConcurrentHashMap<SoftLockID, Boolean>();

    public SoftLockManagerImpl(String cacheName, SoftLockFactory lockFactory) {
        super(cacheName, lockFactory);
    }

    @Override
    protected ConcurrentMap<SoftLockID, SoftLock> getAllLocks() {
        return allLocks;
    }

    @Override
    protected ConcurrentMap<SoftLockID, Boolean> getNewKeyLocks() {
        return newKeyLocks;
    }
}
