/*
 * Stand-in for the cache core's interface of the same name: what its soft-lock managers do.
 */
package net.sf.ehcache.transaction;

/**
 * Keeps the soft locks that transactions hold on a cache's keys.
 */
public interface SoftLockManager {
}
