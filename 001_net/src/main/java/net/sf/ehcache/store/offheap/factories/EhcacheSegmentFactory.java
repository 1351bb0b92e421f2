/*
 * Builds the segments of an off-heap cache: each newInstance call gets a fresh storage engine from
 * the engine factory and wraps it in a NotifyingEhcacheSegment. Every segment shares the listener,
 * observer, page source, initial table size and pinned flag held by this factory. When the cache
 * is pinned, segments refuse eviction and turn storage failures into OutOfMemoryError. Otherwise
 * the notifying subclass tells cache listeners about an entry before the base class evicts it. The
 * conditional remove and replace methods hold the segment write lock, so the comparison and the
 * change happen as one step.
 */
package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.ReadWriteLockedPinnableOffHeapClockCache;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.FrontEndCacheTier;

import org.quarorio.statistics.observer.OperationObserver;

public class EhcacheSegmentFactory implements Factory<EhcacheSegmentFactory.EhcacheSegment> {

    private final RegisteredEventListeners evictionListener;
    private final OperationObserver<EvictionOutcome> evictionObserver;
    private final Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory;
    private final PageSource tableSource;
    private final int tableSize;
    /**
     * Read only when a segment is built; each segment keeps its own copy of the flag.
     */
    private volatile boolean cachePinned;

    public EhcacheSegmentFactory(RegisteredEventListeners evictionListener,
            OperationObserver<EvictionOutcome> evictionObserver,
            PageSource source,
            Factory<? extends StorageEngine<? super Serializable, ? super Element>> storageEngineFactory,
            int initialTableSize,
            boolean cachePinned) {
        this.evictionListener = evictionListener;
        this.evictionObserver = evictionObserver;
        this.storageEngineFactory = storageEngineFactory;
        this.tableSource = source;
        this.tableSize = initialTableSize;
        this.cachePinned = cachePinned;
    }

    @Override
    public EhcacheSegment newInstance() {
        // The engine is created before the segment, so a segment constructor that throws a
        // RuntimeException would leave the engine without an owner; the catch destroys the engine
        // and rethrows.
        StorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
        try {
            return new NotifyingEhcacheSegment(evictionListener, evictionObserver, tableSource, storageEngine, tableSize, cachePinned);
        } catch (RuntimeException e) {
            storageEngine.destroy();
            throw e;
        }
    }

    public static class EhcacheSegment extends ReadWriteLockedPinnableOffHeapClockCache<Serializable, Element> {

        protected final RegisteredEventListeners evictionListener;
        protected final OperationObserver<EvictionOutcome> evictionObserver;
        protected volatile boolean cachePinned;

        EhcacheSegment(RegisteredEventListeners evictionListener,
                OperationObserver<EvictionOutcome> evictionObserver,
                PageSource source,
                StorageEngine<? super Serializable, ? super Element> storageEngine,
                int tableSize,
                boolean cachePinned) {
            super(source, true, storageEngine, tableSize);
            this.evictionListener = evictionListener;
            this.evictionObserver = evictionObserver;
            this.cachePinned = cachePinned;
        }

        @Override
        protected void storageEngineFailure(Object failure) {
            // Reaching here means the engine could not store an entry. For a pinned cache, nothing
            // may be evicted to make room, so the failure is reported as OutOfMemoryError with the
            // pinned flag and engine in the message; an unpinned cache gets the base class
            // handling.
            if (cachePinned) {
                StringBuilder sb = new StringBuilder("Storage Engine and Eviction Failed.\n");
                sb.append("Cache pinned : ").append(cachePinned).append("\n");
                sb.append("Storage Engine : ").append(storageEngine);
                throw new OutOfMemoryError(sb.toString());
            }
            super.storageEngineFailure(failure);
        }

        @Override
        public boolean evict(int index, boolean shrink) {
            // A pinned cache must keep every entry, so any eviction request is refused with an
            // error rather than declined with false.
            if (cachePinned) {
                throw new OutOfMemoryError("cannot evict pinned cache");
            } else {
                return super.evict(index, shrink);
            }
        }

        /**
         * Removes only if the stored element matches value under the comparator. A null key throws
         * NullPointerException and a null value returns false without changing anything. If the
         * key is absent, the comparator receives null as the existing element. The write lock is
         * held from the read to the removal, so no other writer can change the mapping between the
         * check and the remove.
         */
        public boolean remove(Object key, Element value, ElementValueComparator comparator) {
            Lock writeLock = getWriteLock();
            writeLock.lock();
            try {
                if (key == null) {
                    throw new NullPointerException();
                } else if (value == null) {
                    return false;
                }

                Element existing = super.get(key);

                if (!comparator.equals(value, existing)) {
                    return false;
                }

                super.remove(key);

                return true;
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Compare-and-set under the write lock. Unlike remove, it does no null checks of its own.
         * Example: if the stored element equals oldValue by the comparator, newValue is put and
         * true is returned; otherwise the mapping is left as it was and false is returned.
         */
        public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
            Lock writeLock = getWriteLock();
            writeLock.lock();
            try {
                Element existing = super.get(key);

                if (!comparator.equals(oldValue, existing)) {
                    return false;
                }

                super.put(key, newValue);

                return true;
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Same check as replace, but the new mapping is stored through putPinned instead of put.
         */
        public boolean replaceWithPinned(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
            Lock writeLock = getWriteLock();
            writeLock.lock();
            try {
                Element existing = super.get(key);

                if (!comparator.equals(oldValue, existing)) {
                    return false;
                }

                super.putPinned(key, newValue);

                return true;
            } finally {
                writeLock.unlock();
            }

        }
    }

    /**
     * Segment that tells cache event listeners about each element it evicts, and declines to evict
     * elements the front-end tier does not consider candidates (the clock passes pinned ones by).
     */
    public static class NotifyingEhcacheSegment extends EhcacheSegment {

        public NotifyingEhcacheSegment(RegisteredEventListeners evictionListener,
                OperationObserver<EvictionOutcome> evictionObserver,
                PageSource source,
                StorageEngine<? super Serializable, ? super Element> storageEngine,
                int tableSize,
                boolean cachePinned) {
            super(evictionListener, evictionObserver, source, storageEngine, tableSize, cachePinned);
        }

        @Override
        public boolean evict(int index, boolean shrink) {
            if (cachePinned) {
                throw new OutOfMemoryError("cannot evict pinned cache");
            } else {
                // The entry is read by its table slot before eviction so that listeners can be
                // told which element is leaving.
                Element element = getAtTableOffset(index);
                FrontEndCacheTier store = evictionListener.getFrontEndCacheTier();
                // With no front-end tier, every entry the clock picks is evictable. Otherwise an
                // entry that the tier does not accept as a candidate is kept, and false is
                // returned.
                if (store == null || store.isEvictionCandidate(element)) {
                    boolean evicted;
                    evictionObserver.begin();
                    try {
                        if (evictionListener.hasCacheEventListeners()) {
                            // An element that has already expired is reported as an expiry, not as
                            // an eviction.
                            if (element.isExpired()) {
                                evictionListener.notifyElementExpiry(element, false);
                            } else {
                                evictionListener.notifyElementEvicted(element, false);
                            }
                        }
                    } finally {
                        // Running this in finally means the entry is still evicted if a listener
                        // throws; that exception then propagates after the eviction. The observer
                        // records an outcome only when the base class reports success.
                        evicted = super.evict(index, shrink);
                        if (evicted) {
                            evictionObserver.end(EvictionOutcome.SUCCESS);
                        }
                    }
                    return evicted;
                } else {
                    return false;
                }
            }
        }
    }
}
