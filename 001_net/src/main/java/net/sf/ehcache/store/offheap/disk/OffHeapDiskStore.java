/*
 * A cache store that keeps elements only on disk through
 * EhcachePersistentConcurrentOffHeapClockCache, while tracking their footprint with a pool
 * accessor. Every write first charges the element to the accessor. A rejected charge triggers an
 * eviction event; an accepted charge that ends with no new mapping is given back with delete(0L),
 * which is also called whenever an entry leaves the map. Heap and off-heap figures are always
 * zero. The store becomes alive in the constructor and is shut down once by dispose, which also
 * deletes the data file. Per-key pinning is ignored, but cache-level pinning blocks disk eviction
 * and tier pinning blocks removeIfNotPinned.
 */
package net.sf.ehcache.store.offheap.disk;

import com.symelia.offheapstore.statistics.jmx.ConcurrentMapStatisticsManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolableStore;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.TierableStore;
import net.sf.ehcache.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * DiskStore implementation, which stores values on disk.
 * <p>
 * The DiskStore is a Store implementation which wraps an underlying TBL/O map
 * to allow storage of Element on disk.
 */
public class OffHeapDiskStore extends AbstractStore implements TierableStore, PoolableStore {

    /**
     * Backing file, deleted by dispose.
     */
    protected final File dataFile;
    protected final EhcachePersistentConcurrentOffHeapClockCache map;
    private final RegisteredEventListeners eventService;
    /**
     * Moves from UNINITIALISED to ALIVE in the constructor and from ALIVE to SHUTDOWN in dispose;
     * the compare-and-set lets only one dispose call do the cleanup.
     */
    protected final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);
    /**
     * Every successful add is balanced by delete(0L) once the entry leaves the map or the write
     * turns out not to create a mapping.
     */
    protected volatile PoolAccessor<PoolableStore> onDiskPoolAccessor;

    /**
     * Created lazily by getInternalContext.
     */
    private CacheLockProvider lockProvider;

    private final CacheConfiguration config;
    /**
     * Passed to every add on the pool accessor, and makes evictFromOnDisk refuse to evict.
     */
    private volatile boolean cachePinned;
    /**
     * When true, removeIfNotPinned never removes anything.
     */
    private final boolean tierPinned;

    /**
     * Constructs a DiskStore with the provided TBL/O map.
     * 
     * @param map the TBL/O map to use
     */
    public OffHeapDiskStore(File dataFile, EhcachePersistentConcurrentOffHeapClockCache map, RegisteredEventListeners eventService, Pool<PoolableStore> onDiskPool, Ehcache cache) {
        this.dataFile = dataFile;
        this.map = map;
        this.eventService = eventService;
        // An unbounded pool builds and tracks its own accessor using the cache's sizeof depth
        // settings; any other pool gets an OffHeapDiskStorePoolAccessor that must be registered
        // with it explicitly.
        if (onDiskPool instanceof UnboundedPool) {
            onDiskPoolAccessor = onDiskPool.createPoolAccessor(this, 
                    SizeOfPolicyConfiguration.resolveMaxDepth(cache), 
                    SizeOfPolicyConfiguration.resolveBehavior(cache).equals(SizeOfPolicyConfiguration.MaxDepthExceededBehavior.ABORT));
        } else {
            onDiskPoolAccessor = new OffHeapDiskStorePoolAccessor(onDiskPool, this);
            onDiskPool.registerPoolAccessor(onDiskPoolAccessor);
        }
        
        this.config = cache.getCacheConfiguration();
        // The status starts as UNINITIALISED, so this moves it to ALIVE; any other state would
        // throw.
        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) { throw new AssertionError(); }
        this.cachePinned = determineCachePinned(cache.getCacheConfiguration());
        
        // Pinned in the cache means this tier's entries must not be removed by removeIfNotPinned.
        this.tierPinned = config != null && config.getPinningConfiguration() != null && config.getPinningConfiguration().getStore() == PinningConfiguration.Store.INCACHE;
    }

    /**
     * A null pinning configuration, LOCALHEAP or LOCALMEMORY give false; INCACHE follows the
     * overflow-to-disk flag; any other store value throws IllegalArgumentException.
     */
    private boolean determineCachePinned(CacheConfiguration cacheConfiguration) {
        PinningConfiguration pinningConfiguration = cacheConfiguration.getPinningConfiguration();
        if (pinningConfiguration == null) {
            return false;
        }
        switch (pinningConfiguration.getStore()) {
            case LOCALHEAP:
                return false;
            case LOCALMEMORY:
                return false;
            case INCACHE:
                // pinned in cache: pinned on disk only when the cache overflows to disk
                return cacheConfiguration.isOverflowToDisk();
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void unpinAll() {
        // ignore - will not store pinned
    }

    @Override
    public boolean isPinned(Object key) {
        return false;
    }

    @Override
    public void setPinned(Object key, boolean pinned) {
        // ignore - will not store pinned
    }

    @Override
    public void fill(Element element) {
        put(element);
    }

    @Override
    public boolean removeIfNotPinned(Object key) {
        // Evaluation short-circuits: a pinned tier returns false without touching the map;
        // otherwise the key is removed, and the result is true only if a mapping existed.
        return !tierPinned && !isPinned(key) && remove(key) != null;
    }

   /**
     * {@inheritDoc}
     */
    @Override
    public boolean put(Element element) throws CacheException {
        // A null element is ignored. An accepted charge stores the element and returns true only
        // when the key had no prior mapping. A rejected charge removes any existing mapping for
        // the key, giving its share back, reports the incoming element as evicted and still
        // returns true.
        if (element == null) {
            return false;
        } else if (onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L) {
            return map.put(element.getKey(), element) == null;
        } else {
            /* Evict this element */
            if (map.remove(element.getObjectKey()) != null) {
                onDiskPoolAccessor.delete(0L);
            }
            eventService.notifyElementEvicted(element, false);
            return true;
        }
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        // The writer is called after the store write and regardless of whether the pool rejected
        // the element.
        boolean result = put(element);
        if (writerManager != null) {
            writerManager.put(element);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element get(Object key) {
        // A null key is answered with null rather than passed to the map.
        if (key == null) {
            return null;
        } else {
            return map.get(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getQuiet(Object key) {
        // Same as get; this store keeps no separate access path for quiet reads.
        return get(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<?> getKeys() {
        // A list view over the map's key set.
        return new SetAsList<>(map.keySet());
    }

    /**
     * Removes the element mapped to the key
     * @param key the key to be removed
     * @return element removed
     */
    @Override
    public Element remove(Object key) {
        if (key == null) {
            return null;
        }
        Element removedElement = map.remove(key);
        if (removedElement != null) {
            // Gives back the removed entry's share of the disk pool.
            onDiskPoolAccessor.delete(0L);
        }
        return removedElement;
    }

    @Override
    public void removeNoReturn(Object key) {
        if (key != null) {
            remove(key);
        }
    }

    @Override
    public boolean isTierPinned() {
        return tierPinned;
    }

    @Override
    public Set getPresentPinnedKeys() {
        return Collections.emptySet();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        // The writer is called even when nothing was removed, with a CacheEntry holding a null
        // element.
        Element removed = remove(key);
        if (writerManager != null) {
            writerManager.remove(new CacheEntry(key, removed));
        }
        return removed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAll() throws CacheException {
        // The map is cleared before the accessor so the pool total is reset after the entries are
        // gone.
        map.clear();
        onDiskPoolAccessor.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element putIfAbsent(Element element) throws NullPointerException {
        // The pool is charged before the map reveals whether the key is absent; if an existing
        // mapping wins, the charge is undone. A rejected element is reported as evicted and
        // returned itself, so callers see a non-null result.
        if (onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L) {
            Element oldElement = map.putIfAbsent(element.getKey(), element);
            if (oldElement != null) {
                onDiskPoolAccessor.delete(0L);
            }
            return oldElement;
        } else {
            eventService.notifyElementEvicted(element, false);
            return element;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        // Holding the segment write lock makes the read of the current value and the conditional
        // removal one step; the value returned is the one read before removal.
        Object key = element.getObjectKey();
        Lock l = map.getLock(key).writeLock();
        l.lock();
        try {
            Element value = map.get(key);
            if (!map.remove(key, element, comparator)) {
                return null;
            } else {
                onDiskPoolAccessor.delete(0L);
                return value;
            }
        } finally {
            l.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
        // The charge is undone when the stored value does not match old and nothing is replaced.
        if (onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L) {
            boolean replaced = map.replace(element.getKey(), old, element, comparator);
            if (!replaced) {
                onDiskPoolAccessor.delete(0L);
            }
            return replaced;
        } else {
            eventService.notifyElementEvicted(element, false);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element replace(Element element) throws NullPointerException {
        // The map returns null when the key was absent, in which case nothing was stored and the
        // charge is undone.
        if (onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L) {
            Element oldElement = map.replace(element.getKey(), element);
            if (oldElement == null) {
                onDiskPoolAccessor.delete(0L);
            }
            return oldElement;
        } else {
            eventService.notifyElementEvicted(element, false);
            return null;
        }
    }

    /**
     * Disposes the file backing the DiskStore, if there is one.
     */
    @Override
    public void dispose() {
        // Only the first call made while the store is ALIVE does the cleanup; an IOException from
        // closing the map is rethrown as CacheException.
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            try {
                map.close();
                dataFile.delete();
                onDiskPoolAccessor.unlink();
            } catch (IOException e) {
                throw new CacheException("Failed to cleanly dispose the disk store", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        return map.size();
    }

    @Override
    public int getInMemorySize() {
        return 0;
    }

    @Override
    public int getOffHeapSize() {
        return 0;
    }

    @Override
    public int getOnDiskSize() {
        // no multiple tiers => disk and store are the same thing
        return getSize();
    }

    @Override
    public int getTerracottaClusteredSize() {
        return 0;
    }

    @Override
    public long getInMemorySizeInBytes() {
        return 0;
    }

    @Override
    public long getOffHeapSizeInBytes() {
        return 0L;
    }

    /**
     * Bytes held by the map's storage, as reported by the map itself.
     */
    public long getOccupiedMemory() {
        return map.getOccupiedMemory();
    }

    @Override
    public long getOnDiskSizeInBytes() {
        // A negative size, as an unbounded pool can report, falls back to the map's occupied
        // bytes.
        if(onDiskPoolAccessor.getSize() < 0) {
            // this can happen when using an unbounded disk pool.  Give an approximate here
            return map.getOccupiedMemory();
        }
        return onDiskPoolAccessor.getSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Status getStatus() {
        return status.get();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKeyOnDisk(Object key) {
        return containsKey(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKeyOffHeap(Object key) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKeyInMemory(Object key) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void expireElements() {
        // Each key's value is read again, and the two-argument remove drops it only if the key
        // still maps to that value, so a concurrent replacement survives. Each removal gives back
        // its pool share and fires an expiry event.
        for (Object key : map.keySet()) {
            Element value = get(key);
            if (value != null && value.isExpired() && map.remove(key, value)) {
                onDiskPoolAccessor.delete(0L);
                eventService.notifyElementExpiry(value, false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        // Do nothing...
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean bufferFull() {
        // Reports whether the write pool's queued data exceeds the disk spool buffer, as estimated
        // by the map.
        return map.bufferFull();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Policy getInMemoryEvictionPolicy() {
        // This store has no in-memory policy, so it always reports none.
        return null;
    }

    /**
     * Cannot set the policy for a <code>DiskStore</code>. The call is ignored.
     */
    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getInternalContext() {
        // Creates the lock provider on first use and returns the same instance afterwards.
        CacheLockProvider lp = lockProvider;
        return lp == null ? (lockProvider = new LockProvider()) : lp;
    }

    @Override
    public Object getMBean() {
        // Builds a new statistics manager over the map on each call.
        return new ConcurrentMapStatisticsManager(map);
    }

    /**
     * {@inheritDoc}
     */
    class LockProvider implements CacheLockProvider {

        /**
         * {@inheritDoc}
         */
        @Override
        public Sync getSyncForKey(Object key) {
            // Wraps the owning segment's read/write lock, so key syncs and removeElement use the
            // same lock.
            return new ReadWriteLockSync(map.getLock(key));
        }
    }

    @Override
    public boolean evictFromOnHeap(int count, long size) {
        return false;
    }

    public boolean evictFromOffHeap(int count, long size) {
        return false;
    }

    @Override
    public boolean evictFromOnDisk(int count, long size) {
        // A pinned cache refuses disk eviction outright.
        if (cachePinned) {
            // not evictable, cache is pinned
            return false;
        }

        // Evicts up to count entries, giving back each one's pool share. If the map runs dry
        // first, it returns false, and the evictions already made stand; e.g. count 3 with 2
        // entries evicts both and returns false.
        for (int i = 0; i < count; i++) {
            Element evicted = map.evictOne();
            if (evicted == null) {
                return false;
            } else {
                onDiskPoolAccessor.delete(0L);
            }
        }
        return true;
    }

    @Override
    public float getApproximateDiskHitRate() {
        return map.getHitRate();
    }

    @Override
    public float getApproximateDiskMissRate() {
        return map.getMissRate();
    }

    @Override
    public float getApproximateHeapHitRate() {
        return 0.0f;
    }

    @Override
    public float getApproximateHeapMissRate() {
        return 0.0f;
    }

    @Override
    public long getApproximateDiskCountSize() {
        // Entry count from the map's getSize, as opposed to the size() used by getSize.
        return map.getSize();
    }

    @Override
    public long getApproximateDiskByteSize() {
        return getOnDiskSizeInBytes();
    }

    @Override
    public long getApproximateHeapCountSize() {
        return 0;
    }

    @Override
    public long getApproximateHeapByteSize() {
        return 0;
    }
    
}
