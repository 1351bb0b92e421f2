/*
 * Stand-in for the cache core's interface of the same name: used as a type only.
 */
package net.sf.ehcache.pool;

/**
 * A store drawing on pools.
 */
public interface PoolableStore {
}
