/*
 * Stand-in for the cache core's interface of the same name: the methods this library implements.
 */
package net.sf.ehcache.concurrent;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * A fixed set of lock stripes; each key maps to one.
 */
public interface StripedReadWriteLock extends CacheLockProvider {

    ReadWriteLock getLockForKey(Object key);

    List<ReadWriteLockSync> getAllSyncs();

    @Override
    ReadWriteLockSync getSyncForKey(Object key);
}
