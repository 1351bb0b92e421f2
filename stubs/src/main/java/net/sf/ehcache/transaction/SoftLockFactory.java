/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.transaction;

/**
 * Makes the soft locks of a transactional store.
 */
public interface SoftLockFactory {

    SoftLock newSoftLock(SoftLockManager manager, Object key);
}
