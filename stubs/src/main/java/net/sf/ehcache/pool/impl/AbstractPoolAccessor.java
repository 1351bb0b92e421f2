/*
 * Stand-in for the cache core's class of the same name: the base this library's disk pool
 * accessor extends.
 */
package net.sf.ehcache.pool.impl;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolParticipant;
import net.sf.ehcache.pool.Size;
import net.sf.ehcache.pool.SizeOfEngine;

/**
 * Measures mappings with a size-of engine and leaves the accounting of sizes to subclasses.
 */
public abstract class AbstractPoolAccessor implements PoolAccessor<PoolParticipant> {

    private final Pool<PoolParticipant> pool;
    private final PoolParticipant participant;
    private final SizeOfEngine sizeOfEngine;
    private volatile boolean unlinked;
    private volatile boolean abortedSizeOf;

    protected AbstractPoolAccessor(Pool<PoolParticipant> pool, PoolParticipant participant, SizeOfEngine sizeOfEngine) {
        this.pool = pool;
        this.participant = participant;
        this.sizeOfEngine = sizeOfEngine;
    }

    /**
     * Accounts size bytes, evicting if needed.
     *
     * @return size, or a negative number when refused
     */
    protected abstract long add(long size, boolean force);

    protected abstract boolean canAddWithoutEvicting(long size);

    protected abstract void doClear();

    @Override
    public long add(Object key, Object value, Object container, boolean force) {
        checkLinked();
        return add(sizeOf(key, value, container), force);
    }

    @Override
    public boolean canAddWithoutEvicting(Object key, Object value, Object container) {
        return canAddWithoutEvicting(sizeOf(key, value, container));
    }

    @Override
    public long replace(long currentSize, Object key, Object value, Object container, boolean force) {
        checkLinked();
        long delta = sizeOf(key, value, container) - currentSize;
        if (delta < 0) {
            delete(-delta);
        } else if (add(delta, force) < 0) {
            return Long.MAX_VALUE;
        }
        return delta;
    }

    private long sizeOf(Object key, Object value, Object container) {
        Size size = sizeOfEngine.sizeOf(key, value, container);
        // Each measure overwrites the flag, so an exact measure clears it and
        // canAddWithoutEvicting sets it too; Ehcache's class only sets it on an inexact add.
        abortedSizeOf = !size.isExact();
        return size.getCalculated();
    }

    @Override
    public void unlink() {
        unlinked = true;
        pool.removePoolAccessor(this);
    }

    @Override
    public void clear() {
        doClear();
    }

    @Override
    public PoolParticipant getParticipant() {
        return participant;
    }

    /**
     * The pool's size bounds every accessor; an accessor has none of its own.
     */
    @Override
    public void setMaxSize(long newValue) {
        throw new UnsupportedOperationException("The pool's maximum size bounds its accessors");
    }

    @Override
    public boolean hasAbortedSizeOf() {
        return abortedSizeOf;
    }

    @Override
    public long getPoolOccupancy() {
        return pool.getSize();
    }

    @Override
    public long getPoolSize() {
        return pool.getMaxSize();
    }

    protected void checkLinked() {
        if (unlinked) {
            throw new IllegalStateException("The accessor is not linked to its pool");
        }
    }

    protected Pool<PoolParticipant> getPool() {
        return pool;
    }
}
