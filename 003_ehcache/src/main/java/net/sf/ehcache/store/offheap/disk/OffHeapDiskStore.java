/*
 * Provides the disk tier as an authoritative store over the persistent segmented map. Each write
 * first reserves space through onDiskPoolAccessor.add. If the pool refuses, the element is handled
 * as evicted: any existing mapping is removed and an eviction event is fired. Each entry that
 * leaves the map is matched by onDiskPoolAccessor.delete(0), which keeps the pool's accounting in
 * step. Faulting reads pin entries through a metadata bit, which flush(Element) clears. The inner
 * Participant answers the pool's eviction requests with evictOne and reports hit and miss rates
 * derived from the get statistics.
 */
package net.sf.ehcache.store.offheap.disk;

import static net.sf.ehcache.config.SizeOfPolicyConfiguration.resolveBehavior;
import static net.sf.ehcache.config.SizeOfPolicyConfiguration.resolveMaxDepth;
import static net.sf.ehcache.statistics.StatisticBuilder.operation;
import static org.quarorio.statistics.StatisticsManager.getOperationStatisticFor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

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
import net.sf.ehcache.config.SizeOfPolicyConfiguration.MaxDepthExceededBehavior;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolParticipant;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.AuthoritativeTier;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.StoreOperationOutcomes.GetOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.PutOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.RemoveOutcome;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

import com.symelia.offheapstore.Metadata;
import org.quarorio.statistics.OperationStatistic;
import org.quarorio.statistics.Statistic;
import org.quarorio.statistics.derived.EventRateSimpleMovingAverage;
import org.quarorio.statistics.derived.OperationResultFilter;
import org.quarorio.statistics.observer.OperationObserver;

public class OffHeapDiskStore extends AbstractStore implements AuthoritativeTier, Store {

    protected final File dataFile;
    protected final EhcachePersistentConcurrentOffHeapClockCache map;
    private final RegisteredEventListeners eventService;

    /**
     * Moves from uninitialised to alive in the constructor and from alive to shutdown at most
     * once, in dispose.
     */
    protected final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);

    protected final PoolAccessor onDiskPoolAccessor;
    private final PoolParticipant participant;
    private CacheLockProvider lockProvider;
    private final CacheConfiguration config;
    /**
     * Fixed at construction from the pinning configuration. It is passed to every pool add, and
     * while true Participant.evict refuses to evict.
     */
    private volatile boolean cachePinned;

    /**
     * The get observer feeds the Participant's rate statistics, so it has to exist before the
     * Participant is built. Field initializers run before the constructor body, which satisfies
     * this.
     */
    private OperationObserver<GetOutcome> getOperationObserver = operation(GetOutcome.class).of(this).named("get").tag("local-disk").build();
    private OperationObserver<PutOutcome> putOperationObserver = operation(PutOutcome.class).of(this).named("put").tag("local-disk").build();
    private OperationObserver<RemoveOutcome> removeOperationObserver = operation(RemoveOutcome.class).of(this).named("remove").tag("local-disk").build();

    public OffHeapDiskStore(File dataFile,
          EhcachePersistentConcurrentOffHeapClockCache map,
          RegisteredEventListeners eventService, Pool onDiskPool, Ehcache cache, LuceneIndexedSearchManager searchManager) {
      super(searchManager, cache.getName());
      this.dataFile = dataFile;
      this.map = map;
      this.eventService = eventService;
      this.participant = new Participant();
      // An unbounded pool makes its own accessor using the cache's sizeOf depth settings. Any
      // other pool gets an OffHeapDiskStorePoolAccessor, which has to be registered with the pool
      // explicitly.
      if (onDiskPool instanceof UnboundedPool) {
        onDiskPoolAccessor = onDiskPool.createPoolAccessor(participant, resolveMaxDepth(cache), resolveBehavior(cache).equals(MaxDepthExceededBehavior.ABORT));
      } else {
        onDiskPoolAccessor = new OffHeapDiskStorePoolAccessor(onDiskPool, participant, this);
        onDiskPool.registerPoolAccessor(onDiskPoolAccessor);
      }
      this.config = cache.getCacheConfiguration();

      // A newly built store is always uninitialised, so the swap to alive succeeds; failing it
      // raises AssertionError.
      if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
        throw new AssertionError();
      }


      this.cachePinned = determineCachePinned(cache.getCacheConfiguration());
    }

  private boolean determineCachePinned(CacheConfiguration cacheConfiguration) {
      final PinningConfiguration pinningConfiguration = cacheConfiguration.getPinningConfiguration();
    if (pinningConfiguration == null) {
      return false;
    }

    // LOCALMEMORY never pins. INCACHE pins only when overflowToDisk is set, and any other store
    // value throws IllegalArgumentException.
    switch (pinningConfiguration.getStore()) {
      case LOCALMEMORY:
        return false;
      case INCACHE:
        return cacheConfiguration.isOverflowToDisk();
      default:
        throw new IllegalArgumentException();
    }

  }

  private boolean isPinned(final Object key) {
    return false;
  }

  @Override
  public boolean put(final Element element) throws CacheException {
    if (element == null) {
      return false;
    }

    putOperationObserver.begin();
    // A result above -1 means the pool accepted the element's size.
    if((onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L)) {
      // put returns the previous mapping. null means a new key, so the outcome is ADDED and the
      // method returns true; otherwise it is UPDATED and returns false.
      if (map.put(element.getKey(), element) == null) {
        putOperationObserver.end(PutOutcome.ADDED);
        return true;
      } else {
        putOperationObserver.end(PutOutcome.UPDATED);
        return false;
      }
    } else {
      // On a refused reservation, any old mapping for the key is dropped and its accounting
      // released. An eviction event is then fired, and the call still records ADDED and returns
      // true.
      if (map.remove(element.getObjectKey()) != null) {
        onDiskPoolAccessor.delete(0);
      }
      eventService.notifyElementEvicted(element, false);
      putOperationObserver.end(PutOutcome.ADDED);
      return true;
    }
  }

  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
    // The segment write lock is held across the store put and the writer call, so other operations
    // on keys in that segment cannot interleave. The lock is reentrant, so the map's own locking
    // inside put still works.
    ReentrantReadWriteLock.WriteLock lock = map.getLock(element.getObjectKey()).writeLock();
    lock.lock();
    try {
      boolean result = put(element);
      if (writerManager != null) {
        writerManager.put(element);
      }
      return result;
    } finally {
      lock.unlock();
    }

  }

  @Override
  public Element get(Object key) {
    getOperationObserver.begin();

    // A null key is counted as a miss rather than passed to the map.
    if (key == null) {
            getOperationObserver.end(GetOutcome.MISS);
        return null;
    }

    Element result = map.get(key);
    if (result == null) {
      getOperationObserver.end(GetOutcome.MISS);
    } else {
      getOperationObserver.end(GetOutcome.HIT);
    }

    return result;
  }

  @Override
  public Element getQuiet(Object key) {
    // Returns the same result as get and also updates the get statistics.
    return get(key);
  }

  public List<?> getKeys() {
      return new SetAsList(map.keySet());
  }

  @Override
  public Element remove(Object key) {
    if (key == null) {
        return null;
    }

    removeOperationObserver.begin();
    Element removedElement = map.remove(key);
    if (removedElement != null) {
      onDiskPoolAccessor.delete(0);
    }

        // SUCCESS is recorded even when the key was absent and nothing was removed.
        removeOperationObserver.end(RemoveOutcome.SUCCESS);

    return removedElement;
  }

  @Override
  public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
    ReentrantReadWriteLock.WriteLock lock = map.getLock(key).writeLock();
    lock.lock();
    try {
      Element removed = remove(key);
      if (writerManager != null) {
        // The writer gets a CacheEntry whose element is null when the key was absent.
        writerManager.remove(new CacheEntry(key, removed));
      }
      return removed;
    } finally {
      lock.unlock();
    }
  }


    @Override
    public void removeAll() throws CacheException {
      map.clear();
      onDiskPoolAccessor.clear();
    }

    /**
     * Puts an element into the cache, provided the element is not already cached. It is a more efficient implementation than a get followed by a put.
     *
     * @param element the element to add to the cache
     * @return the previous element cached for this key. Returns null if the element is new to the cache.
     */
    public Element putIfAbsent(Element element) throws NullPointerException {
      // The reservation is made first and released if a mapping already existed. On refusal, the
      // eviction event fires and the element passed in is returned instead of null.
      if((onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L)) {
        Element oldElement = map.putIfAbsent(element.getKey(), element);
        if(oldElement != null) onDiskPoolAccessor.delete(0);
        return oldElement;
      } else {
        eventService.notifyElementEvicted(element, false);
        return element;
      }
    }

    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
      Object key = element.getObjectKey();
      Lock l = map.getLock(key).writeLock();
      l.lock();
      try {
        // The value is read and conditionally removed under the same write lock, so the returned
        // value is the one that was removed.
        Element value = map.get(key);
        if (!map.remove(key, element, comparator)) {
          return null;
        }
        onDiskPoolAccessor.delete(0);
        return value;
      } finally {
        l.unlock();
      }
    }

    /**
     * Replaces the cached element with {@code element} if the cached one matches {@code old} according to the comparator.
     *
     * @return a boolean indicating whether the object was replaced
     * @throws NullPointerException if the element is null
     */
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
      // The new element's space is reserved first and released when the comparator-based replace
      // does not happen.
      if((onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L)) {
        boolean replaced = map.replace(element.getKey(), old, element, comparator);
        if (!replaced) {
          onDiskPoolAccessor.delete(0);
        }
        return replaced;
      } else {
        eventService.notifyElementEvicted(element, false);
        return false;
      }
    }

    /**
     * If the element is contained in the cache remap it and return the old element associated with the key,
     * otherwise do nothing and return null.
     *
     * @param element the element to replace, if in the cache
     * @throws NullPointerException if the element is null;
     */
    public Element replace(Element element) throws NullPointerException {
      if((onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L)) {
        // A null result means the key was absent, so nothing was stored and the reservation is
        // released.
        Element oldElement = map.replace(element.getKey(), element);
        if (oldElement == null) {
          onDiskPoolAccessor.delete(0);
        }
        return oldElement;
      } else {
        eventService.notifyElementEvicted(element, false);
        return null;
      }
    }

    @Override
    public void dispose() {
        // Only the first call to dispose does any work. It closes the map, deletes the data file
        // and unlinks the accessor, and an IOException from these steps is rethrown as
        // CacheException.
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

    @Statistic(name = "size", tags = "local-disk")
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
        return 0;
    }

    @Override
    public long getOccupiedMemory() {
        return map.getOccupiedMemory();
    }

    @Statistic(name = "size-in-bytes", tags = "local-disk")
    @Override
    public long getOnDiskSizeInBytes() {
      // A negative accessor size means it keeps no byte count, so the map's occupied memory is
      // reported instead.
      if (onDiskPoolAccessor.getSize() < 0) {
        return map.getOccupiedMemory();
      } else {
        return onDiskPoolAccessor.getSize();
      }
    }

    @Override
    public Status getStatus() {
        return status.get();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsKeyOnDisk(Object key) {
        return containsKey(key);
    }

    @Override
    public boolean containsKeyOffHeap(Object key) {
        return false;
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return false;
    }

    @Override
    public void expireElements() {
        // Each key is read through get, which also updates the statistics. The conditional remove
        // succeeds only if the key still maps to the expired value that was read, and only then
        // are the accounting and the expiry event applied.
        for (Object key : map.keySet()) {
            Element value = get(key);
            if (value != null && value.isExpired()) {
              if (map.remove(key, value)) {
                onDiskPoolAccessor.delete(0);
                eventService.notifyElementExpiry(value, false);
              }
            }
        }
    }

    @Override
    public void flush() throws IOException {
        //nothing to do here
    }

    @Override
    public boolean bufferFull() {
        return map.bufferFull();
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        return null;
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        // no-op
    }

    @Override
    public Object getInternalContext() {
        // Built on the first call and cached in the field for later calls.
        CacheLockProvider lp = lockProvider;
        if (lp == null) {
          lockProvider = lp = new LockProvider();
        }
        return lp;
    }

    @Override
    public Object getMBean() {
        return null;
    }

    @Override
    public Element fault(final Object key, final boolean updateStats) {
        getOperationObserver.begin();
        // Keys that are not Serializable cannot be in the map, so they are counted as a miss
        // without a lookup.
        if (key instanceof Serializable) {
          Element e = this.map.getAndPin((Serializable) key);
          if (e == null) {
                getOperationObserver.end(GetOutcome.MISS);
          } else {
            getOperationObserver.end(GetOutcome.HIT);
          }
          return e;
        } else {
                getOperationObserver.end(GetOutcome.MISS);
            return null;
        }
    }

    @Override
    public boolean putFaulted(final Element element) {
        if (element == null) {
            return false;
        }

        putOperationObserver.begin();
        // Works like put, except that an accepted element is stored with its PINNED metadata bit
        // set.
        if((onDiskPoolAccessor.add(element.getObjectKey(), element.getObjectValue(), element, cachePinned) > -1L)) {
          // stored with the pinned metadata bit set
          if (map.put(element.getKey(), element, Metadata.PINNED) == null) {
            putOperationObserver.end(PutOutcome.ADDED);
            return true;
          } else {
            putOperationObserver.end(PutOutcome.UPDATED);
            return false;
          }
        } else {
          if (map.remove(element.getObjectKey()) != null) {
            onDiskPoolAccessor.delete(0);
          }
          eventService.notifyElementEvicted(element, false);
          putOperationObserver.end(PutOutcome.ADDED);
          return true;
        }
    }

    /**
     * The PINNED mask with a value of 0 clears the pin that fault or putFaulted set.
     */
    @Override
    public void flush(final Element element) {
        // clears the pinned metadata bit
        this.map.getAndSetMetadata(element.getKey(), Metadata.PINNED, 0);
    }

    @Override
    public boolean isFaulted(final Object key) {
        return this.map.isPinned(key);
    }

    class LockProvider implements CacheLockProvider {
      @Override
      public Sync getSyncForKey(Object key) {
        // Each call wraps the key's segment lock in a new Sync, so keys in the same segment share
        // one lock.
        return new ReadWriteLockSync(map.getLock(key));
      }
    }

    class Participant implements PoolParticipant {

      /**
       * Both rates are moving averages of events per one-second window, fed by the get outcome
       * filters registered below.
       */
      private final EventRateSimpleMovingAverage hitRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);
      private final EventRateSimpleMovingAverage missRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);

      Participant() {
        OperationStatistic<GetOutcome> getStatistic = getOperationStatisticFor(getOperationObserver);

        getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(GetOutcome.HIT), hitRate));
        getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(GetOutcome.MISS), missRate));
      }

      @Override
      public boolean evict(int count, long size) {
        // Entries are evicted one at a time, and each eviction releases one reservation. The
        // method returns false as soon as evictOne finds nothing. For example, if count is 3 and
        // the second attempt finds nothing, one entry is evicted and the result is false.
        if (cachePinned) {
          return false;
        }
        for (int i = 0; i < count; i++) {
          Element evicted = map.evictOne();
          if (evicted == null) {
            return false;
          } else {
            onDiskPoolAccessor.delete(0);
          }
        }
        return true;
      }

      @Override
      public float getApproximateHitRate() {
        return hitRate.rate(TimeUnit.SECONDS).floatValue();
      }

      @Override
      public float getApproximateMissRate() {
        return missRate.rate(TimeUnit.SECONDS).floatValue();
      }

      @Override
      public long getApproximateCountSize() {
        // Reports the number of entries, not their size in bytes.
        return map.getSize();
      }

    }

}
