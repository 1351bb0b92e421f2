package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.pinning.PinnableStorageEngine;
import com.symelia.offheapstore.pinning.PinnableStorageEngineFactory;
import com.symelia.offheapstore.pinning.concurrent.PinnableSegmentFactory;

import java.io.Serializable;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.FrontEndCacheTier;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;
import net.sf.ehcache.store.offheap.util.DelegatingOffHeapPoolableStore;

public class EhcachePooledSegmentFactory implements PinnableSegmentFactory<Serializable, Element> {
    private final OffHeapPool pool;
    private final OffHeapPoolableStore owner;
    private final RegisteredEventListeners evictionListener;
    private final PinnableStorageEngineFactory<? super Serializable, ? super Element> storageEngineFactory;
    private final PageSource tableSource;
    private final int tableSize;
    /**
     * Read by each newInstance call, so a change affects only segments created afterwards.
     */
    private volatile boolean pinningEnabled;
    private final boolean notify;

    public EhcachePooledSegmentFactory(OffHeapPool pool, OffHeapPoolableStore owner, RegisteredEventListeners evictionListener,
                                 PageSource source, PinnableStorageEngineFactory<? super Serializable, ? super Element> storageEngineFactory,
                                 int initialTableSize, boolean cachePinned, boolean notify) {
        this.pool = pool;
        this.owner = owner;
        this.evictionListener = evictionListener;
        this.storageEngineFactory = storageEngineFactory;
        this.tableSource = source;
        this.tableSize = initialTableSize;
        this.pinningEnabled = cachePinned;
        this.notify = notify;
    }

    @Override
    public PinnableSegment<Serializable, Element> newInstance() {
        PinnableStorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
        try {
            if (notify) {
                return new NotifyingEhcachePooledSegment(pool, owner, evictionListener, tableSource, storageEngine, tableSize, pinningEnabled);
            } else {
                return new EhcachePooledSegment(pool, owner, evictionListener, tableSource, storageEngine, tableSize, pinningEnabled);
            }
        } catch (RuntimeException t) {
            // The engine is destroyed if segment construction throws, then the exception is
            // rethrown.
            storageEngine.destroy();
            throw t;
        }
    }

    static class EhcachePooledSegment extends EhcacheSegmentFactory.EhcacheSegment {
        private final LocalOffHeapPoolableStore localPoolableStore;
        private final OffHeapPool pool;

        EhcachePooledSegment(OffHeapPool pool, OffHeapPoolableStore owner, RegisteredEventListeners evictionListener,
                        PageSource source, PinnableStorageEngine<? super Serializable, ? super Element> storageEngine, int tableSize, boolean pinningEnabled) {
            super(evictionListener, source, storageEngine, tableSize, pinningEnabled);
            this.pool = pool;
            this.localPoolableStore = new LocalOffHeapPoolableStore(owner);
        }

        @Override
        protected void storageEngineFailure(Object failure) {
            // A pinned cache may not evict, so the failure becomes an OutOfMemoryError instead of
            // freeing pool space.
            if (cachePinned) {
                StringBuilder sb = new StringBuilder().append("Storage Engine and Eviction Failed.\n");
                sb.append("Cache pinned : ").append(cachePinned).append("\n");
                sb.append("Storage Engine : ").append(storageEngine);
                throw new OutOfMemoryError(sb.toString());
            } else {
                // The failure is stored so that, if the pool evictor picks this segment,
                // evictFromOffHeap retries with the same failure. It is cleared in finally so a
                // later call never sees a stale value.
                localPoolableStore.setContext(failure);
                try {
                    // The evictor is asked to free space across every store in the pool, not only
                    // this one. If it fails, the mapping is reported as oversize.
                    if (!pool.getEvictor().freeSpace(localPoolableStore, pool.getOffHeapPoolableStores(), -1)) {
                        throw new OversizeMappingException();
                    }
                } finally {
                    localPoolableStore.clearContext();
                }
            }
        }

        class LocalOffHeapPoolableStore extends DelegatingOffHeapPoolableStore implements OffHeapPoolableStore {
            private Object failure;

            public LocalOffHeapPoolableStore(OffHeapPoolableStore store) {
                super(store);
            }

            @Override
            public boolean evictFromOffHeap(int count, long size) {
                try {
                    // Calling the superclass directly skips this segment's override, so it does
                    // not re-enter the pool evictor. The count and size arguments are ignored, and
                    // each call handles one failure.
                    EhcachePooledSegment.super.storageEngineFailure(failure);
                    return true;
                } catch (OversizeMappingException e) {
                    return false;
                }
            }

            public void setContext(Object failure) {
                this.failure = failure;
            }

            public void clearContext() {
                this.failure = null;
            }
        }
    }

    static class NotifyingEhcachePooledSegment extends EhcachePooledSegment {
        NotifyingEhcachePooledSegment(OffHeapPool pool, OffHeapPoolableStore owner, RegisteredEventListeners evictionListener,
                        PageSource source, PinnableStorageEngine<? super Serializable, ? super Element> storageEngine,
                        int tableSize, boolean pinningEnabled) {
            super(pool, owner, evictionListener, source, storageEngine, tableSize, pinningEnabled);
        }

        @Override
        public boolean evict(int index, boolean shrink) {
            if (cachePinned) {
                throw new OutOfMemoryError("cannot evict pinned cache");
            } else {
                Element e = getAtTableOffset(index);
                FrontEndCacheTier store = evictionListener.getFrontEndCacheTier();
                // Pinned elements, and elements the front-end tier will not release, are kept, and
                // false is returned.
                if (!e.isPinned() && (store == null || store.isEvictionCandidate(e))) {
                    boolean evicted;
                    try {
                        if (this.evictionListener.hasCacheEventListeners()) {
                            if (e.isExpired()) {
                                this.evictionListener.notifyElementExpiry(e, false);
                            } else {
                                this.evictionListener.notifyElementEvicted(e, false);
                            }
                        }
                    } finally {
                        // Removal runs in finally, so a throwing listener cannot leave the entry
                        // in place; the exception still propagates after removal.
                        evicted = super.evict(index, shrink);
                    }

                    return evicted;
                } else {
                    return false;
                }
            }
        }
    }

}
