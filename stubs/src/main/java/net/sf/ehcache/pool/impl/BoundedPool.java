/*
 * Stand-in for the cache core's bounded pool: a manager's disk pool of a fixed size.
 */
package net.sf.ehcache.pool.impl;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolEvictor;
import net.sf.ehcache.pool.PoolParticipant;

/**
 * A pool of maxSize bytes: its size is what its accessors hold. To free room it has the
 * participant holding most evict one element at a time.
 */
public class BoundedPool implements Pool<PoolParticipant> {

    private final long maxSize;
    private final List<PoolAccessor<PoolParticipant>> accessors = new CopyOnWriteArrayList<PoolAccessor<PoolParticipant>>();

    public BoundedPool(long maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public long getSize() {
        long size = 0;
        for (PoolAccessor<PoolParticipant> accessor : accessors) {
            size += Math.max(0, accessor.getSize());
        }
        return size;
    }

    @Override
    public long getMaxSize() {
        return maxSize;
    }

    @Override
    public PoolEvictor<PoolParticipant> getEvictor() {
        return new PoolEvictor<PoolParticipant>() {
            @Override
            public boolean freeSpace(Collection<PoolAccessor<PoolParticipant>> from, long bytes) {
                long target = getSize() - bytes;
                while (getSize() > target) {
                    PoolAccessor<PoolParticipant> largest = null;
                    for (PoolAccessor<PoolParticipant> accessor : from) {
                        if (largest == null || accessor.getSize() > largest.getSize()) {
                            largest = accessor;
                        }
                    }
                    if (largest == null || !largest.getParticipant().evict(1, bytes)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    @Override
    public Collection<PoolAccessor<PoolParticipant>> getPoolAccessors() {
        return accessors;
    }

    @Override
    public void registerPoolAccessor(PoolAccessor<PoolParticipant> accessor) {
        accessors.add(accessor);
    }

    @Override
    public void removePoolAccessor(PoolAccessor<?> accessor) {
        accessors.remove(accessor);
    }

    /**
     * Stores on this pool register accessors of their own, which account their sizes.
     */
    @Override
    public PoolAccessor<PoolParticipant> createPoolAccessor(PoolParticipant participant, int maxDepth, boolean abortWhenMaxDepthExceeded) {
        // This stub throws, unlike Ehcache's bounded pool, which creates and registers an accessor
        // for the participant.
        throw new UnsupportedOperationException("A store on a bounded pool registers its own accessor");
    }
}
