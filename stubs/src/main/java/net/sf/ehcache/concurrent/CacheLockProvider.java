/*
 * Stand-in for the cache core's interface of the same name: the method this library implements.
 */
package net.sf.ehcache.concurrent;

/**
 * Hands out the lock guarding a key.
 */
public interface CacheLockProvider {

    Sync getSyncForKey(Object key);
}
