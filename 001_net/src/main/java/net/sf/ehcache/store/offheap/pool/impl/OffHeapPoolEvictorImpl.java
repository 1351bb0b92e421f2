/*
 * Chooses which off-heap stores give up space by ranking them on an eviction cost, built from each
 * store's approximate hit rate, miss rate and entry count, where lower cost means evicted sooner.
 * The batch version shuffles the candidates, sorts batches of five cheapest first and asks each
 * store in turn until one reports freeing bytes. The preferential version compares one home store
 * against a random sample of remotes and throws the shared CrossPoolEvictionException when a
 * remote is clearly cheaper or the home store frees nothing. Both versions rank against the mean
 * allocated capacity of the stores being compared.
 */
package net.sf.ehcache.store.offheap.pool.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.store.offheap.pool.OffHeapPoolEvictor;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;

public class OffHeapPoolEvictorImpl implements OffHeapPoolEvictor {

  /**
   * Orders stores by ascending cost and caches each cost by store identity, so one sort computes a
   * store's cost once and every comparison sees the same value.
   */
  private static final class EvictionCostComparator implements Comparator<OffHeapPoolableStore> {

    private final long unloadedSize;
    private final Map<OffHeapPoolableStore, Float> evictionCostCache;

    public EvictionCostComparator(long unloadedSize, int collectionSize) {
      this.unloadedSize = unloadedSize;
      this.evictionCostCache = new IdentityHashMap<OffHeapPoolableStore, Float>(collectionSize);
    }

    @Override
    public int compare(OffHeapPoolableStore o1, OffHeapPoolableStore o2) {
      Float f1 = evictionCostCache.get(o1);
      if (f1 == null) {
        f1 = evictionCost(o1, unloadedSize);
        evictionCostCache.put(o1, f1);
      }
      Float f2 = evictionCostCache.get(o2);
      if (f2 == null) {
        f2 = evictionCost(o2, unloadedSize);
        evictionCostCache.put(o2, f2);
      }
      return Float.compare(f1, f2);
    }
  }

  private static final double ALPHA = 1.0;
  private static final int SAMPLE_SIZE = 5;

  @Override
  public boolean freeSpace(Collection<OffHeapPoolableStore> from, long size) {
    // Delegates with no requestor, so sampled stores are asked to evict without an excluded hash.
    return freeSpace(from, size, null, 0);
  }

  @Override
  public boolean freeSpace(Collection<OffHeapPoolableStore> from, long size, OffHeapPoolableStore requestor, int excludedHash) {
    // Shuffles a copy, so the caller's collection is untouched and batches differ between calls;
    // an empty collection skips the loop and returns false.
    List<OffHeapPoolableStore> random = new ArrayList<OffHeapPoolableStore>(from);
    Collections.shuffle(random);
    // Walks in batches of SAMPLE_SIZE: 12 stores give batches of 5, 5 and 2, each sorted in place
    // through its subList view, with the unloaded size taken as that batch's mean capacity.
    for (int i = 0; i < random.size(); i += SAMPLE_SIZE) {
      List<OffHeapPoolableStore> sorted = random.subList(i, Math.min(SAMPLE_SIZE + i, random.size()));
      Collections.sort(sorted, new EvictionCostComparator(getDesiredUnloadedSize(sorted), sorted.size() + 1));
      for (OffHeapPoolableStore store : sorted) {
        // The requestor evicts while sparing the mapping with excludedHash; the first store that
        // reports freed bytes ends the search.
        if (store == requestor) {
          if (store.evictFromOffHeap(0, size, excludedHash)) {
            return true;
          }
        } else {
          if (store.evictFromOffHeap(0, size)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public boolean freeSpace(OffHeapPoolableStore preferential, Collection<OffHeapPoolableStore> from, long size) {
    // Samples at most SAMPLE_SIZE remotes; from must not be empty, since an empty sample makes the
    // mean capacity divide by zero.
    List<OffHeapPoolableStore> subset = new ArrayList<OffHeapPoolableStore>(from);
    Collections.shuffle(subset);
    subset = subset.subList(0, Math.min(SAMPLE_SIZE, subset.size()));

    long unloadedSize = getDesiredUnloadedSize(subset);

    float localCost = evictionCost(preferential, unloadedSize);
    float costThreshold;
    // An infinite cost is used as the threshold directly, because positive infinity minus a tenth
    // of itself is NaN. Otherwise the threshold sits 10% below the local cost: 2.0 gives 1.8 and
    // -2.0 gives -2.2.
    if (Float.isInfinite(localCost)) {
      costThreshold = localCost;
    } else {
      costThreshold = localCost - 0.1f * Math.abs(localCost);
    }

    // Any remote that costs less than the threshold vetoes local eviction by throwing; with a
    // positive infinite local cost, any finite remote does.
    for (OffHeapPoolableStore s : subset) {
      float remoteCost = evictionCost(s, unloadedSize);
      if (remoteCost < costThreshold) {
        throw CrossPoolEvictionException.INSTANCE;
      }
    }

    // Never returns false, because a home store that frees nothing also throws.
    if (preferential.evictFromOffHeap(0, size)) {
      return true;
    } else {
      throw CrossPoolEvictionException.INSTANCE;
    }
  }

  /**
   * An idle store scores negative infinity when its allocated capacity exceeds the mean
   * unloadedSize and positive infinity otherwise; a store with misses but no hits scores positive
   * infinity.
   */
  private static float evictionCost(OffHeapPoolableStore store, long unloadedSize) {
    float hitRate = store.getApproximateOffHeapHitRate();
    float missRate = store.getApproximateOffHeapMissRate();
    long countSize = store.getApproximateSize();

    float accessRate = hitRate + missRate;

    if (accessRate == 0f) {
      // If a store has no accesses but all of the data has been offloaded, don't
      // pick on it!
      if (store.getApproximateAllocatedCapacityInBytes() > unloadedSize) {
        return Float.NEGATIVE_INFINITY;
      } else {
        return Float.POSITIVE_INFINITY;
      }
    }

    if (hitRate == 0f) {
      return Float.POSITIVE_INFINITY;
    }

    // With ALPHA at 1 this equals accessRate / countSize: 8 hits, 2 misses and 100 entries give
    // 0.08 × 1.25 = 0.1. A zero countSize with hits gives infinity, not NaN.
    float cost = hitRate / countSize * hitDistributionFunction(hitRate / accessRate);

    if (Float.isNaN(cost)) {
      throw new AssertionError(String.format("NaN Eviction Cost [hit:%f miss:%f size:%d]", hitRate, missRate, countSize));
    }

    return cost;
  }

  private static float hitDistributionFunction(float fillLevel) {
    return (float) (Math.pow(fillLevel, -ALPHA));
  }

  /**
   * Mean allocated capacity in bytes over the given stores, using integer division.
   */
  private static long getDesiredUnloadedSize(Collection<OffHeapPoolableStore> from) {
    long unloadedSize = 0L;
    for (OffHeapPoolableStore s : from) {
      unloadedSize += s.getApproximateAllocatedCapacityInBytes();
    }
    return unloadedSize / from.size();
  }
}
