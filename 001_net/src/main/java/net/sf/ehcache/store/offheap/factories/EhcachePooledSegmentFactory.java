/*
 * Builds off-heap cache segments that draw on a shared pool. When a segment's storage engine runs
 * out of room, an unpinned segment asks the pool's evictor to free space, passing its own pool
 * participant. If the evictor chooses this segment, that participant calls back into the parent
 * segment's failure handling with the failure saved for that call. A pinned segment skips eviction
 * and throws OutOfMemoryError.
 */
package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;

import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolAccessor;
import net.sf.ehcache.store.offheap.util.DelegatingPoolParticipant;

import org.quarorio.statistics.observer.OperationObserver;

public class EhcachePooledSegmentFactory implements Factory<PinnableSegment<Serializable, Element>> {
    private final OffHeapPool pool;
    private final OffHeapPoolParticipant owner;
    private final RegisteredEventListeners evictionListener;
    private final OperationObserver<EvictionOutcome> evictionObserver;
    private final Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory;
    private final PageSource tableSource;
    private final int tableSize;
    /**
     * Read in newInstance and passed to each segment when it is built.
     */
    private volatile boolean pinningEnabled;

    public EhcachePooledSegmentFactory(OffHeapPool pool, OffHeapPoolParticipant owner, RegisteredEventListeners evictionListener,
                                 OperationObserver<EvictionOutcome> evictionObserver, PageSource source,
                                 Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory,
                                 int initialTableSize, boolean cachePinned) {
        this.pool = pool;
        this.owner = owner;
        this.evictionListener = evictionListener;
        this.evictionObserver = evictionObserver;
        this.storageEngineFactory = storageEngineFactory;
        this.tableSource = source;
        this.tableSize = initialTableSize;
        this.pinningEnabled = cachePinned;
    }

    @Override
    public PinnableSegment<Serializable, Element> newInstance() {
        StorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
        try {
            return new EhcachePooledSegment(pool, owner, evictionListener, evictionObserver, tableSource, storageEngine, tableSize, pinningEnabled);
        } catch (RuntimeException t) {
            // Destroys the freshly made storage engine when the segment constructor throws, then
            // rethrows the same exception.
            storageEngine.destroy();
            throw t;
        }
    }

    /**
     * A notifying segment that, when its storage engine is full, asks the pool evictor to free
     * space: here, or by a CrossPoolEvictionException, in the other participants of the pool.
     */
    static class EhcachePooledSegment extends EhcacheSegmentFactory.NotifyingEhcacheSegment {
        private final LocalPoolParticipant localPoolParticipant;
        private final PoolAccessor<OffHeapPoolParticipant> poolAccessor;
        private final OffHeapPool pool;

        EhcachePooledSegment(OffHeapPool pool, OffHeapPoolParticipant owner, RegisteredEventListeners evictionListener,
                        OperationObserver<EvictionOutcome> evictionObserver, PageSource source,
                        StorageEngine<? super Serializable, ? super Element> storageEngine, int tableSize, boolean pinningEnabled) {
            super(evictionListener, evictionObserver, source, storageEngine, tableSize, pinningEnabled);
            this.pool = pool;
            // Each segment wraps the shared owner in its own participant. The accessor built on it
            // is the one the evictor is asked to free space for.
            this.localPoolParticipant = new LocalPoolParticipant(owner);
            this.poolAccessor = new OffHeapPoolAccessor(localPoolParticipant);
        }

        @Override
        protected void storageEngineFailure(Object failure) {
            // cachePinned is inherited. A pinned segment never evicts, so running out of storage
            // is reported as an OutOfMemoryError.
            if (cachePinned) {
                StringBuilder sb = new StringBuilder().append("Storage Engine and Eviction Failed.\n");
                sb.append("Cache pinned : ").append(cachePinned).append("\n");
                sb.append("Storage Engine : ").append(storageEngine);
                throw new OutOfMemoryError(sb.toString());
            } else {
                // The failure is stored so that, if the pool evictor picks this segment,
                // its evict retries with the same failure. It is cleared in finally so a
                // later call never sees a stale value.
                localPoolParticipant.setContext(failure);
                try {
                    // The evictor weighs this segment against the other participants of the pool.
                    // If it fails, the mapping is reported as oversize.
                    if (!pool.getEvictor().freeSpace(poolAccessor, pool.getPoolAccessors(), -1L)) {
                        throw new OversizeMappingException();
                    }
                } finally {
                    localPoolParticipant.clearContext();
                }
            }
        }

        /**
         * Delegates everything to the owning participant except evict, which goes back to the
         * enclosing segment.
         */
        class LocalPoolParticipant extends DelegatingPoolParticipant {
            private Object failure;

            public LocalPoolParticipant(OffHeapPoolParticipant participant) {
                super(participant);
            }

            @Override
            public boolean evict(int count, long size) {
                try {
                    // Calls the parent's storageEngineFailure and not this class's override, which
                    // keeps it from asking the pool again.
                    EhcachePooledSegment.super.storageEngineFailure(failure);
                    return true;
                } catch (OversizeMappingException e) {
                    return false;
                }
            }

            public void setContext(Object failure) {
                // Must be set before freeSpace runs, since evict reads it during that call.
                this.failure = failure;
            }

            public void clearContext() {
                this.failure = null;
            }
        }
    }
}
