/*
 * Builds the segments of a persistent off-heap clock cache and can bound their combined size with
 * one shared capacity. When capacity is positive, every segment made by one factory updates the
 * same AtomicLong in added and removed. Each add that pushes the total over capacity evicts up to
 * two entries from the adding segment. Eviction tells registered listeners about expiry or
 * eviction before the entry is removed. The conditional remove and replace compare values under
 * the segment's write lock.
 */
package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.PersistentReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.disk.persistent.PersistentStorageEngine;
import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;

import org.quarorio.statistics.observer.OperationObserver;

public class EhcachePersistentSegmentFactory implements Factory<EhcachePersistentSegmentFactory.EhcachePersistentSegment> {

    private final RegisteredEventListeners evictionListener;
    private final OperationObserver<EvictionOutcome> evictionObserver;
    private final Factory<? extends PersistentStorageEngine<Serializable, Element>> storageEngineFactory;
    private final MappedPageSource tableSource;
    private final int tableSize;
    private final boolean fresh;
    /**
     * Shared by all segments this factory builds when capacity is positive, so the limit applies
     * to their sum and not to each segment.
     */
    private final AtomicLong size = new AtomicLong();
    /**
     * Zero or below means no shared limit; newInstance then gives each segment its own counter.
     */
    private final long capacity;

    public EhcachePersistentSegmentFactory(RegisteredEventListeners evictionListener, OperationObserver<EvictionOutcome> evictionObserver,
                                 MappedPageSource source, Factory<? extends PersistentStorageEngine<Serializable, Element>> storageEngineFactory,
                                 int initialTableSize, long capacity, boolean fresh) {
        this.evictionListener = evictionListener;
        this.evictionObserver = evictionObserver;
        this.storageEngineFactory = storageEngineFactory;
        this.tableSource = source;
        this.tableSize = initialTableSize;
        this.fresh = fresh;
        this.capacity = capacity;
    }

    @Override
    public EhcachePersistentSegment newInstance() {
        // If the segment constructor throws a RuntimeException, the new storage engine is
        // destroyed before rethrowing, so a failed build does not keep its engine.
        PersistentStorageEngine<Serializable, Element> storageEngine = storageEngineFactory.newInstance();
        try {
            if (capacity > 0) {
                return new EhcachePersistentSegment(evictionListener, evictionObserver, tableSource, storageEngine, tableSize, size, capacity, fresh);
            } else {
                return new EhcachePersistentSegment(evictionListener, evictionObserver, tableSource, storageEngine, tableSize, fresh);
            }
        } catch (RuntimeException t) {
            storageEngine.destroy();
            throw t;
        }
    }

    /**
     * A clock-cache segment that reports evictions to listeners and to an observer, and counts its
     * entries against a capacity that may be shared.
     */
    public static class EhcachePersistentSegment extends PersistentReadWriteLockedOffHeapClockCache<Serializable, Element> {
        private final RegisteredEventListeners evictionListener;
        private final OperationObserver<EvictionOutcome> evictionObserver;
        private final AtomicLong globalSize;
        private final long globalCapacity;

        EhcachePersistentSegment(RegisteredEventListeners evictionListener, OperationObserver<EvictionOutcome> evictionObserver,
                        MappedPageSource source, PersistentStorageEngine<? super Serializable, ? super Element> storageEngine, int tableSize,
                        AtomicLong size, long capacity, boolean fresh) {
            super(source, storageEngine, tableSize, fresh);
            this.evictionListener = evictionListener;
            this.evictionObserver = evictionObserver;
            this.globalSize = size;
            this.globalCapacity = capacity;
        }

        EhcachePersistentSegment(RegisteredEventListeners evictionListener, OperationObserver<EvictionOutcome> evictionObserver,
                        MappedPageSource source, PersistentStorageEngine<? super Serializable, ? super Element> storageEngine, int tableSize,
                        boolean fresh) {
            // With its own counter and a capacity of Long.MAX_VALUE, currentSize minus capacity is
            // always negative, so added never evicts.
            this(evictionListener, evictionObserver, source, storageEngine, tableSize, new AtomicLong(), Long.MAX_VALUE, fresh);
        }

        @Override
        protected void added(int slot) {
            super.added(slot);
            long currentSize = globalSize.incrementAndGet();
            // Evicts only the overflow, but never more than two per add. With capacity 100: a size
            // of 101 gives 1, 105 gives 2, and 100 or less gives zero or a negative count, so the
            // loop does not run.
            long evict = Math.min(currentSize - globalCapacity, 2);
            for (long i = 0; i < evict; i++) {
                try {
                    // The new slot is passed so the entry that was just added is not picked as the
                    // victim.
                    storageEngineFailure(slot, null);
                } catch (OversizeMappingException e) {
                    // nothing could be evicted; ignored
                }
            }
        }

        private void storageEngineFailure(int slot, Object failure) {
            // An empty segment has no victim, so it throws at once.
            if (isEmpty()) {
                StringBuilder sb = new StringBuilder().append("Storage Engine and Eviction Failed.\n");
                sb.append("Storage Engine : ").append(storageEngine);
                throw new OversizeMappingException(sb.toString());
            } else {
                int evictionIndex;
                // Asks for the eviction index again while it points at the protected slot. When
                // that slot is the only entry, there is no other candidate and it throws.
                while ((evictionIndex = getEvictionIndex()) == slot) {
                    if (this.size() == 1) {
                        StringBuilder sb = new StringBuilder().append("Storage Engine and Eviction Failed.\n");
                        sb.append("Storage Engine : ").append(storageEngine);
                        throw new OversizeMappingException(sb.toString());
                    }
                }

                // A negative index means the clock found no entry to evict.
                if (evictionIndex < 0) {
                    StringBuilder sb = new StringBuilder().append("Storage Engine and Eviction Failed.\n");
                    sb.append("Storage Engine : ").append(storageEngine);
                    throw new OversizeMappingException(sb.toString());
                }

                evict(evictionIndex, false);
            }
        }

        @Override
        protected void removed(int slot) {
            super.removed(slot);
            // Keeps the shared count in step with the entries removed from any segment that uses
            // the same counter.
            globalSize.decrementAndGet();
        }

        /**
         * Takes the write lock and always returns true; whether the underlying evict succeeded is
         * not reported to the caller.
         */
        @Override
        public boolean evict(int index, boolean shrink) {
            Lock writeLock = getWriteLock();
            writeLock.lock();
            try {
                evict(index, shrink, false);
                return true;
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Returns null when there is no candidate. Otherwise forceResolve makes it return the
         * evicted element even when no listeners are registered.
         */
        public Element evict() {
            Lock writeLock = getWriteLock();
            writeLock.lock();
            try {
                int index = getEvictionIndex();
                if (index < 0) {
                    return null;
                } else {
                    return evict(index, false, true);
                }
            } finally {
                writeLock.unlock();
            }
        }

        private Element evict(int index, boolean shrink, boolean forceResolve) {
            evictionObserver.begin();
            try {
                // With listeners present, the element is read and reported as expired or evicted
                // before it is removed. Without listeners and without forceResolve, the read is
                // skipped and null is returned.
                if (evictionListener.hasCacheEventListeners()) {
                    Element e = getAtTableOffset(index);
                    if (e.isExpired()) {
                        evictionListener.notifyElementExpiry(e, false);
                        return e;
                    } else {
                        evictionListener.notifyElementEvicted(e, false);
                        return e;
                    }
                } else if (!forceResolve) {
                    return null;
                } else {
                    return getAtTableOffset(index);
                }
            } finally {
                // The removal runs in finally, so the entry is evicted even if a listener throws.
                // The observer records SUCCESS only when super.evict returns true.
                if (super.evict(index, shrink)) {
                    evictionObserver.end(EvictionOutcome.SUCCESS);
                }
            }
        }

        /**
         * Under the write lock the read, the comparison and the removal cannot interleave with
         * other writers on this segment. A null key throws, and a null expected value returns
         * false without touching the map.
         */
        public boolean remove(Object key, Element value, ElementValueComparator comparator) {
            Lock writeLock = getWriteLock();
            writeLock.lock();
            try {
                if (key == null) {
                    throw new NullPointerException();
                } else if (value == null) {
                    return false;
                } else {
                    Element existing = super.get(key);
                    if (!comparator.equals(value, existing)) {
                        return false;
                    }

                    super.remove(key);
                    return true;
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * The same locked compare-then-write as remove, but with no null checks. newValue is put
         * only when the comparator matches oldValue against the current mapping.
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
    }

}
