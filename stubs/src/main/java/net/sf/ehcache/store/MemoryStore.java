/*
 * Stand-in for the cache core's class of the same name: the heap store, over a
 * SelectableConcurrentHashMap bounded by the cache's maxEntriesLocalHeap.
 */
package net.sf.ehcache.store;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheConfigurationListener;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Keeps a cache's elements on the heap. Sizes are accounted in the heap pool (forced: the entry
 * bound, not the pool, limits the store, so it is no participant the pool could ask to evict and
 * keeps no hit statistics for one); past the bound the map evicts by the eviction policy and
 * the cache's listeners are told. A change of the bound in the configuration applies at once.
 */
public class MemoryStore implements Store, CacheConfigurationListener {

    private static final int CONCURRENCY = 16;

    /**
     * Creates the map behind a memory store.
     */
    public interface BackingFactory {

        SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor, int concurrency,
                                                  int maximumCapacity, RegisteredEventListeners eventListeners);

        SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int concurrency, int maximumCapacity,
                                                  RegisteredEventListeners eventListeners);
    }

    private final Ehcache cache;
    private final PoolAccessor<?> poolAccessor;
    private final SelectableConcurrentHashMap map;
    private volatile Status status;

    /**
     * The heap search manager is not used: this store cannot be searched.
     */
    public MemoryStore(Ehcache cache, Pool pool, BackingFactory backingFactory, BruteForceSearchManager searchManager) {
        this.cache = cache;
        this.poolAccessor = pool.createPoolAccessor(null, SizeOfPolicyConfiguration.resolveMaxDepth(cache),
                SizeOfPolicyConfiguration.resolveBehavior(cache) == SizeOfPolicyConfiguration.MaxDepthExceededBehavior.ABORT);
        this.map = backingFactory.newBackingMap(poolAccessor, CONCURRENCY, (int) cache.getCacheConfiguration().getMaxEntriesLocalHeap(),
                cache.getCacheEventNotificationService());
        this.status = Status.STATUS_ALIVE;
    }

    public static Store create(Ehcache cache, Pool pool) {
        MemoryStore store = new MemoryStore(cache, pool, backingFactory(null), null);
        cache.getCacheConfiguration().addConfigurationListener(store);
        return store;
    }

    /**
     * Makes plain maps whose evictions go to the given listeners (to the cache's when null).
     */
    public static BackingFactory backingFactory(final RegisteredEventListeners evictionListeners) {
        return new BackingFactory() {
            @Override
            public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor,
                                                             int concurrency, int maximumCapacity, RegisteredEventListeners eventListeners) {
                return new SelectableConcurrentHashMap(poolAccessor, initialCapacity, loadFactor, concurrency, maximumCapacity,
                        evictionListeners == null ? eventListeners : evictionListeners);
            }

            @Override
            public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int concurrency, int maximumCapacity,
                                                             RegisteredEventListeners eventListeners) {
                return new SelectableConcurrentHashMap(poolAccessor, concurrency, maximumCapacity,
                        evictionListeners == null ? eventListeners : evictionListeners);
            }
        };
    }

    /**
     * The store's source for a heap search, which nothing reads here.
     */
    protected static BruteForceSource createBruteForceSource(MemoryStore store, CacheConfiguration config) {
        return new BruteForceSource() {
        };
    }

    private long sizeOf(Element element) {
        return poolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, true);
    }

    @Override
    public boolean put(Element element) {
        return putWithWriter(element, null);
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        Object key = element.getObjectKey();
        Lock lock = map.lockFor(key).writeLock();
        lock.lock();
        try {
            Element old = map.put(key, element, sizeOf(element));
            if (writerManager != null) {
                writerManager.put(element);
            }
            return old == null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike the cache core's heap store, which counts each read as a hit or a miss in its
     * operation statistics, this stub reads exactly as getQuiet does and records nothing.
     */
    @Override
    public Element get(Object key) {
        return getQuiet(key);
    }

    @Override
    public Element getQuiet(Object key) {
        return key == null ? null : map.get(key);
    }

    @Override
    public List<?> getKeys() {
        return new ArrayList<Object>(map.keySet());
    }

    @Override
    public Element remove(Object key) {
        return key == null ? null : map.remove(key);
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) {
        Lock lock = map.lockFor(key).writeLock();
        lock.lock();
        try {
            Element removed = map.remove(key);
            if (writerManager != null) {
                writerManager.remove(new CacheEntry(key, removed));
            }
            return removed;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeAll() {
        map.clear();
    }

    @Override
    public Element putIfAbsent(Element element) {
        return map.putIfAbsent(element.getObjectKey(), element, sizeOf(element));
    }

    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) {
        Object key = element.getObjectKey();
        Lock lock = map.lockFor(key).writeLock();
        lock.lock();
        try {
            Element current = map.get(key);
            return current != null && comparator.equals(element, current) ? map.remove(key) : null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) {
        Object key = element.getObjectKey();
        Lock lock = map.lockFor(key).writeLock();
        lock.lock();
        try {
            Element current = map.get(key);
            if (current == null || !comparator.equals(old, current)) {
                return false;
            }
            map.put(key, element, sizeOf(element));
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Element replace(Element element) {
        Object key = element.getObjectKey();
        Lock lock = map.lockFor(key).writeLock();
        lock.lock();
        try {
            return map.containsKey(key) ? map.put(key, element, sizeOf(element)) : null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Leaves the elements in the map: a restartable map keeps them for the next start.
     */
    @Override
    public void dispose() {
        if (status == Status.STATUS_ALIVE) {
            status = Status.STATUS_SHUTDOWN;
            poolAccessor.unlink();
        }
    }

    @Override
    public int getSize() {
        return map.size();
    }

    @Override
    public int getInMemorySize() {
        return map.size();
    }

    @Override
    public int getOffHeapSize() {
        return 0;
    }

    @Override
    public int getOnDiskSize() {
        return 0;
    }

    @Override
    public int getTerracottaClusteredSize() {
        return 0;
    }

    /**
     * As accounted in the heap pool (-1 when the pool counts nothing).
     */
    @Override
    public long getInMemorySizeInBytes() {
        return poolAccessor.getSize();
    }

    @Override
    public long getOffHeapSizeInBytes() {
        return 0;
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return 0;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsKeyOnDisk(Object key) {
        return false;
    }

    @Override
    public boolean containsKeyOffHeap(Object key) {
        return false;
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return map.containsKey(key);
    }

    @Override
    public void expireElements() {
        RegisteredEventListeners listeners = cache.getCacheEventNotificationService();
        for (Element element : map.values()) {
            if (element.isExpired() && map.remove(element.getObjectKey(), element)) {
                listeners.notifyElementExpiry(element, false);
            }
        }
    }

    /**
     * Nothing to write: everything is on the heap.
     */
    @Override
    public void flush() {
    }

    @Override
    public boolean bufferFull() {
        return false;
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        return map.getEvictionPolicy();
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        map.setEvictionPolicy(policy);
    }

    @Override
    public Object getInternalContext() {
        return new CacheLockProvider() {
            @Override
            public Sync getSyncForKey(Object key) {
                return new ReadWriteLockSync(map.lockFor(key));
            }
        };
    }

    @Override
    public Object getMBean() {
        return null;
    }

    /**
     * A search of the heap would walk the elements one by one; this stand-in has no such search.
     */
    @Override
    public Results executeQuery(StoreQuery query) {
        // Every query fails in this stub, whatever the cache's configuration; the cache core's
        // heap store runs a query on a searchable cache with its brute-force search manager, and
        // fails only when the cache is not searchable.
        throw new SearchException("The heap store of " + cache.getName() + " cannot be searched");
    }

    @Override
    public void maxEntriesLocalHeapChanged(long oldValue, long newValue) {
        map.setMaxSize(newValue);
    }

    public void recalculateSize(Object key) {
        map.recalculateSize(key);
    }
}
