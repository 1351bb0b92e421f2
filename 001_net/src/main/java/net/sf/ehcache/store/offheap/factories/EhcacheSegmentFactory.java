package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableStorageEngine;
import com.symelia.offheapstore.pinning.PinnableStorageEngineFactory;
import com.symelia.offheapstore.pinning.ReadWriteLockedPinnableOffHeapClockCache;
import com.symelia.offheapstore.pinning.concurrent.PinnableSegmentFactory;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.FrontEndCacheTier;

/**
 * Builds the off-heap segments of a cache; each segment gets its own storage engine from the
 * factory, while the table page source and eviction listeners are shared by every segment.
 */
public class EhcacheSegmentFactory implements PinnableSegmentFactory<Serializable, Element> {

    private final RegisteredEventListeners evictionListener;
    private final PinnableStorageEngineFactory<? super Serializable, ? super Element> storageEngineFactory;
    private final PageSource tableSource;
    private final int tableSize;
    private volatile boolean cachePinned;
    private final boolean notify;

    public EhcacheSegmentFactory(RegisteredEventListeners evictionListener,
            PageSource source,
            PinnableStorageEngineFactory<? super Serializable, ? super Element> storageEngineFactory,
            int initialTableSize,
            boolean cachePinned,
            boolean notify) {
        this.evictionListener = evictionListener;
        this.storageEngineFactory = storageEngineFactory;
        this.tableSource = source;
        this.tableSize = initialTableSize;
        this.cachePinned = cachePinned;
        this.notify = notify;
    }

    @Override
    public EhcacheSegment newInstance() {
        PinnableStorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
        try {
            // The notifying variant runs listener callbacks on every eviction; when notify is
            // false that cost is skipped.
            if (notify) {
                return new NotifyingEhcacheSegment(evictionListener, tableSource, storageEngine, tableSize, cachePinned);
            } else {
                return new EhcacheSegment(evictionListener, tableSource, storageEngine, tableSize, cachePinned);
            }
        } catch (RuntimeException e) {
            // A segment that fails to construct would leave its freshly made storage engine
            // unreachable, so the engine is destroyed here before the exception is rethrown.
            storageEngine.destroy();
            throw e;
        }
    }

    /**
     * A clock-evicting off-heap segment guarded by a read/write lock; when the cache is pinned,
     * eviction is forbidden and running out of storage becomes an OutOfMemoryError.
     */
    public static class EhcacheSegment extends ReadWriteLockedPinnableOffHeapClockCache<Serializable, Element> {

        protected final RegisteredEventListeners evictionListener;
        protected volatile boolean cachePinned;

        EhcacheSegment(RegisteredEventListeners evictionListener,
                PageSource source,
                PinnableStorageEngine<? super Serializable, ? super Element> storageEngine,
                int tableSize,
                boolean cachePinned) {
            super(source, true, storageEngine, tableSize);
            this.evictionListener = evictionListener;
            this.cachePinned = cachePinned;
        }

        @Override
        protected void storageEngineFailure(Object failure) {
            // A pinned cache cannot make room by evicting, so a storage failure is fatal here
            // rather than handed to the superclass.
            if (cachePinned) {
                StringBuilder sb = new StringBuilder("Storage Engine and Eviction Failed.\n");
                sb.append("Cache pinned : ").append(cachePinned).append("\n");
                sb.append("Storage Engine : ").append(storageEngine);
                throw new OutOfMemoryError(sb.toString());
            }
            super.storageEngineFailure(failure);
        }

        @Override
        public Element fill(Serializable key, Element value) {
            // Fill may drop the entry when space is short; a pinned cache must keep it, so it
            // takes the ordinary put path instead.
            if (cachePinned) {
                return put(key, value);
            } else {
                return super.fill(key, value);
            }
        }

        @Override
        public boolean evict(int index, boolean shrink) {
            if (cachePinned) {
                throw new OutOfMemoryError("cannot evict pinned cache");
            } else {
                return super.evict(index, shrink);
            }
        }

        /**
         * Removes the entry only if the comparator finds the stored value equal to the given one;
         * the check and the removal run under the write lock so no writer can slip in between.
         */
        public boolean remove(Object key, Element value, ElementValueComparator comparator) {
            Lock writeLock = getWriteLock();
            writeLock.lock();
            try {
                // A null key is rejected, but a null expected value simply means nothing can
                // match, so it returns false.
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
         * Compare-and-set: newValue is stored only when the current value matches oldValue under
         * the comparator, all under the write lock.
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
         * Same as replace, except the new value is stored pinned.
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
     * pinned elements or ones the front-end tier does not consider candidates.
     */
    public static class NotifyingEhcacheSegment extends EhcacheSegment {

        public NotifyingEhcacheSegment(RegisteredEventListeners evictionListener,
                PageSource source,
                PinnableStorageEngine<? super Serializable, ? super Element> storageEngine,
                int tableSize,
                boolean cachePinned) {
            super(evictionListener, source, storageEngine, tableSize, cachePinned);
        }

        @Override
        public boolean evict(int index, boolean shrink) {
            if (cachePinned) {
                throw new OutOfMemoryError("cannot evict pinned cache");
            } else {
                Element element = getAtTableOffset(index);
                FrontEndCacheTier store = evictionListener.getFrontEndCacheTier();
                // Returning false leaves the entry in place so the clock moves on to another slot.
                if (!element.isPinned() && (store == null || store.isEvictionCandidate(element))) {
                    boolean evicted;
                    try {
                        if (evictionListener.hasCacheEventListeners()) {
                            // An element already expired at eviction is reported as an expiry, not
                            // an eviction.
                            if (element.isExpired()) {
                                evictionListener.notifyElementExpiry(element, false);
                            } else {
                                evictionListener.notifyElementEvicted(element, false);
                            }
                        }
                    } finally {
                        // Runs in finally so a listener that throws cannot stop the entry from
                        // being evicted.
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
