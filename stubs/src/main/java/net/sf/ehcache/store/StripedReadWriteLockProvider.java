/*
 * Stand-in for the cache core's interface of the same name: only what this library implements.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.concurrent.StripedReadWriteLock;

/**
 * A store that hands out a set of lock stripes matching its own.
 */
public interface StripedReadWriteLockProvider {

    StripedReadWriteLock createStripedReadWriteLock();
}
