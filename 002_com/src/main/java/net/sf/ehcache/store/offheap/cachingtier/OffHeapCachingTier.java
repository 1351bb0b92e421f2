/*
 * Two-level caching tier: an on-heap tier in front of an off-heap clock cache. A listener on the
 * heap tier moves each evicted non-null entry into the off-heap cache, retrying after pool-wide
 * eviction when the pool reports cross-pool pressure. Reads go through the heap tier; on a heap
 * miss the entry is taken out of the off-heap cache, or loaded from the source if absent. After a
 * read the key is removed from off-heap. A Participant registered with the optional shared pool
 * lets the pool evictor shrink this cache and read its hit and miss rates. Policy and in-memory
 * queries go to the heap tier; off-heap sizes come from the clock cache.
 */
package net.sf.ehcache.store.offheap.cachingtier;

import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.store.CachingTier;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.StoreOperationOutcomes.GetOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.PutOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.RemoveOutcome;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.BackingMapFactory;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;

import org.quarorio.context.annotations.ContextChild;
import org.quarorio.statistics.OperationStatistic;
import org.quarorio.statistics.Statistic;
import org.quarorio.statistics.StatisticsManager;
import org.quarorio.statistics.derived.EventRateSimpleMovingAverage;
import org.quarorio.statistics.derived.OperationResultFilter;
import org.quarorio.statistics.observer.OperationObserver;

import static net.sf.ehcache.statistics.StatisticBuilder.operation;

public class OffHeapCachingTier<K, V> implements CachingTier<K, V> {

  @ContextChild
  private final OnHeapCachingTier<K, V> heapCachingTier;
  private final ConcurrentOffHeapClockCache<K, V> offHeapClockCache;
  private final OperationObserver<GetOutcome> getObserver;
  private final OperationObserver<PutOutcome> putObserver;
  private final OperationObserver<RemoveOutcome> removeObserver;
  private final OffHeapPool pool;
  private final Participant participant;
  private final List<Listener<K, V>> listeners;

  public OffHeapCachingTier(OnHeapCachingTier<K, V> heapCachingTier,
      BackingMapFactory<ConcurrentOffHeapClockCache<K, V>, OffHeapCachingTier<K, V>> offHeapClockCacheFactory,
      List<Listener<K, V>> listeners, OffHeapPool pool) {
    this.heapCachingTier = heapCachingTier;
    this.getObserver = operation(GetOutcome.class).named("get").of(this).tag("local-offheap").build();
    this.putObserver = operation(PutOutcome.class).named("put").of(this).tag("local-offheap").build();
    this.removeObserver = operation(RemoveOutcome.class).named("remove").of(this).tag("local-offheap").build();
    this.pool = pool;
    // Must follow the observer setup, because the Participant constructor reads getObserver. It
    // must also precede the factory call, which receives the participant.
    this.participant = new Participant();
    this.offHeapClockCache = offHeapClockCacheFactory.create(this, participant);
    // The pool may be null; then no participant is registered, and a cross-pool eviction exception
    // reaching the handler raises AssertionError.
    if (pool != null) {
      pool.registerParticipant(participant);
    }
    this.listeners = listeners;
    this.heapCachingTier.addListener(new Listener<K, V>() {

      @Override
      public void evicted(final K key, final V value) {
        // Null values are dropped without recording a put.
        if (value == null) {
          return;
        }
        putObserver.begin();
        // Each CrossPoolEvictionException triggers a pool-wide eviction and another put attempt.
        // The loop ends when a put succeeds or when the handler throws CacheException.
        while (true) {
          try {
            offHeapClockCache.put(key, value);
            putObserver.end(PutOutcome.ADDED);
            return;
          } catch (CrossPoolEvictionException ex) {
            handleCrossPoolEvictionException(key, value, ex);
          }
        }
      }
    });
  }

  private void handleCrossPoolEvictionException(K key, V value, CrossPoolEvictionException cause) {
    if (pool == null) {
      throw new AssertionError();
    }
    // Passes the pool's accessors, this tier's participant and the key's hash to the evictor. A
    // false result means no space could be made, which ends the put retry loop with a
    // CacheException.
    if (!pool.getEvictor().freeSpace(pool.getPoolAccessors(), 0, participant, key.hashCode())) {
      throw new CacheException("The element '" + value + "' is too large to be stored in this offheap store.", cause);
    }
  }

  @Override
  public V get(final K key, final Callable<V> source, final boolean updateStats) {
    try {
      return heapCachingTier.get(key, new Callable<V>() {
        @Override
        public V call() throws Exception {
          getObserver.begin();
          // Uses remove, not get, so a hit takes the entry out of the off-heap cache as its value
          // is handed to the heap tier.
          V remove = offHeapClockCache.remove(key);
          if (remove != null) {
            getObserver.end(GetOutcome.HIT);
            return remove;
          }
          getObserver.end(GetOutcome.MISS);
          return source.call();
        }
      }, updateStats);
    } finally {
      // Runs after every get, whether it hit, missed or threw, so the key is absent from the
      // off-heap cache when this call returns.
      offHeapClockCache.remove(key);
    }
  }

  @Override
  public V remove(K key) {
    // On a heap hit, the off-heap copy is also removed and the heap value returned without a
    // remove statistic. Only the off-heap path is observed.
    V remove = heapCachingTier.remove(key);
    if (remove != null) {
      this.offHeapClockCache.remove(key);
      return remove;
    }
    removeObserver.begin();
    V removed = this.offHeapClockCache.remove(key);
    if (removed != null) {
      removeObserver.end(RemoveOutcome.SUCCESS);
    }
    return removed;
  }

  @Override
  public void clear() {
    heapCachingTier.clear();
    offHeapClockCache.clear();
  }

  @Override
  public void clearAndNotify() {
    throw new UnsupportedOperationException("That shouldn't happen?!");
  }

  @Override
  public void addListener(Listener<K, V> listener) {
    listeners.add(listener);
  }

  @Override
  public int getInMemorySize() {
    return heapCachingTier.getInMemorySize();
  }

  @Statistic(name = "size", tags="local-offheap")
  @Override
  public int getOffHeapSize() {
    return offHeapClockCache.size();
  }

  @Override
  public boolean contains(K key) {
    return heapCachingTier.contains(key);
  }

  @Override
  public long getInMemorySizeInBytes() {
    return heapCachingTier.getInMemorySizeInBytes();
  }

  @Statistic(name = "size-in-bytes", tags="local-offheap")
  @Override
  public long getOffHeapSizeInBytes() {
    return offHeapClockCache.getOccupiedMemory();
  }

  @Override
  public long getOnDiskSizeInBytes() {
    // This tier has no disk storage, so the value is fixed at zero.
    return 0;
  }

  @Override
  public void recalculateSize(K key) {
    heapCachingTier.recalculateSize(key);
  }

  @Override
  public Policy getEvictionPolicy() {
    return heapCachingTier.getEvictionPolicy();
  }

  @Override
  public void setEvictionPolicy(Policy policy) {
    heapCachingTier.setEvictionPolicy(policy);
  }

  @Override
  public boolean loadOnPut() {
    return true;
  }

  /**
   * Exposes the off-heap cache to the shared pool: eviction requests shrink it, and hit and miss
   * rates are derived from get outcomes.
   */
  class Participant implements OffHeapPoolParticipant {

    /**
     * Moving averages over a one-second window, fed only by the filtered get outcomes registered
     * in the constructor.
     */
    private final EventRateSimpleMovingAverage hitRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);
    private final EventRateSimpleMovingAverage missRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);

    Participant() {
      OperationStatistic<GetOutcome> getStatistic = StatisticsManager.getOperationStatisticFor(getObserver);
      // HIT outcomes feed hitRate and MISS outcomes feed missRate. Other outcomes affect neither.
      getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(GetOutcome.HIT), hitRate));
      getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(GetOutcome.MISS), missRate));
    }

    @Override
    public boolean evict(int count, long size) {
      // Ignores count and size; the result is whatever shrink reports.
      return offHeapClockCache.shrink();
    }

    @Override
    public boolean evict(int count, long size, int excludedHash) {
      // Passes excludedHash to shrinkOthers; count and size are ignored.
      return offHeapClockCache.shrinkOthers(excludedHash);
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
      return offHeapClockCache.getSize();
    }

    @Override
    public long getSizeInBytes() {
      // Reports allocated memory, whereas getOffHeapSizeInBytes reports occupied memory.
      return offHeapClockCache.getAllocatedMemory();
    }
  }
}
