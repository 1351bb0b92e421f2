/*
 * Stand-in for the cache core's class of the same name: the pool of a cache manager without a
 * manager-wide size.
 */
package net.sf.ehcache.pool.impl;

import java.util.Collection;

import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolEvictor;
import net.sf.ehcache.pool.PoolParticipant;

/**
 * A pool without a bound (a maximum size of -1): it keeps its accessors as a bounded pool does, but
 * counts nothing (sizes -1), accepts every mapping and never needs room.
 */
public class UnboundedPool extends BoundedPool {

    public UnboundedPool() {
        super(-1);
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public PoolEvictor<PoolParticipant> getEvictor() {
        return new PoolEvictor<PoolParticipant>() {
            @Override
            public boolean freeSpace(Collection<PoolAccessor<PoolParticipant>> from, long bytes) {
                return true;
            }
        };
    }

    @Override
    public PoolAccessor<PoolParticipant> createPoolAccessor(PoolParticipant participant, int maxDepth, boolean abortWhenMaxDepthExceeded) {
        PoolAccessor<PoolParticipant> accessor = new UnboundedAccessor(participant);
        // This stub keeps the accessor in its list, unlike Ehcache's unbounded pool, which keeps
        // none and lists no accessors.
        registerPoolAccessor(accessor);
        return accessor;
    }

    /**
     * Accepts every mapping and counts no size.
     */
    private final class UnboundedAccessor implements PoolAccessor<PoolParticipant> {

        private final PoolParticipant participant;

        UnboundedAccessor(PoolParticipant participant) {
            this.participant = participant;
        }

        @Override
        public long add(Object key, Object value, Object container, boolean force) {
            return 0;
        }

        @Override
        public boolean canAddWithoutEvicting(Object key, Object value, Object container) {
            return true;
        }

        @Override
        public long delete(long size) {
            return 0;
        }

        @Override
        public long replace(long currentSize, Object key, Object value, Object container, boolean force) {
            return 0;
        }

        @Override
        public long getSize() {
            return -1;
        }

        @Override
        public void unlink() {
            removePoolAccessor(this);
        }

        @Override
        public void clear() {
        }

        @Override
        public PoolParticipant getParticipant() {
            return participant;
        }

        @Override
        public void setMaxSize(long newValue) {
        }

        @Override
        public boolean hasAbortedSizeOf() {
            return false;
        }

        @Override
        public long getPoolOccupancy() {
            return -1;
        }

        @Override
        public long getPoolSize() {
            return -1;
        }
    }
}
