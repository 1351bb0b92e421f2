/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.concurrent;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A key lock backed by a read-write lock.
 */
public class ReadWriteLockSync implements Sync {

    private final ReentrantReadWriteLock lock;

    public ReadWriteLockSync() {
        this(new ReentrantReadWriteLock());
    }

    public ReadWriteLockSync(ReentrantReadWriteLock lock) {
        this.lock = lock;
    }

    public ReadWriteLock getReadWriteLock() {
        return lock;
    }
}
