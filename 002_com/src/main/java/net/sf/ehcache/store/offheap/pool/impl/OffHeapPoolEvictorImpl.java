/*
 * Frees off-heap pool space by asking participants to evict, ranked by an eviction cost of access
 * rate per approximate count size, cheapest first. The general freeSpace shuffles all accessors
 * and walks them in batches of SAMPLE_SIZE. It sorts each batch by cost and stops at the first
 * participant whose evict reports success. The preferential freeSpace throws
 * CrossPoolEvictionException when a random sample holds an accessor clearly cheaper than the
 * preferred one, or when the preferred one fails to evict.
 */
package net.sf.ehcache.store.offheap.pool.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolEvictor;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;

public class OffHeapPoolEvictorImpl implements OffHeapPoolEvictor {
  private static final int SAMPLE_SIZE = 5;
  private final long poolSize;

  /**
   * Orders by ascending cost, caching each participant's cost by identity so it is computed once
   * per sort and stays fixed while sorting, even if its rates change meanwhile.
   */
  private static final class EvictionCostComparator implements Comparator<PoolAccessor<OffHeapPoolParticipant>> {
    private final long unloadedSize;
    private final Map<OffHeapPoolParticipant, Float> evictionCostCache;

    public EvictionCostComparator(long unloadedSize, int collectionSize) {
      this.unloadedSize = unloadedSize;
      evictionCostCache = new IdentityHashMap<OffHeapPoolParticipant, Float>(collectionSize);
    }

    @Override
    public int compare(PoolAccessor<OffHeapPoolParticipant> o1, PoolAccessor<OffHeapPoolParticipant> o2) {
      Float f1 = evictionCostCache.get(o1.getParticipant());
      if (f1 == null) {
        f1 = evictionCost(o1, unloadedSize);
        evictionCostCache.put(o1.getParticipant(), f1);
      }
      Float f2 = evictionCostCache.get(o2.getParticipant());
      if (f2 == null) {
        f2 = evictionCost(o2, unloadedSize);
        evictionCostCache.put(o2.getParticipant(), f2);
      }
      return Float.compare(f1, f2);
    }
  }

  public OffHeapPoolEvictorImpl(long poolSize) {
    this.poolSize = poolSize;
  }

  @Override
  public boolean freeSpace(Collection<PoolAccessor<OffHeapPoolParticipant>> from, long bytes) {
    // A null requestor matches no accessor holding a real participant, so the excludedHash of 0
    // goes unused.
    return freeSpace(from, bytes, null, 0);
  }

  @Override
  public boolean freeSpace(Collection<PoolAccessor<OffHeapPoolParticipant>> from, long bytes, OffHeapPoolParticipant requestor, int excludedHash) {
    List<PoolAccessor<OffHeapPoolParticipant>> random = new ArrayList<PoolAccessor<OffHeapPoolParticipant>>(from);
    Collections.shuffle(random);

    // Twelve accessors give batches starting at 0, 5 and 10, of sizes 5, 5 and 2.
    for (int i = 0; i < random.size(); i += SAMPLE_SIZE) {
      List<PoolAccessor<OffHeapPoolParticipant>> sorted = random.subList(i, Math.min(SAMPLE_SIZE + i, random.size()));
      // Sorting the subList view reorders that range of random in place; each batch gets its own
      // unloaded size, for example a poolSize of 1000 over a batch of 2 gives 500.
      Collections.sort(sorted, new EvictionCostComparator(getDesiredUnloadedSize(sorted), sorted.size() + 1));

      for (PoolAccessor<OffHeapPoolParticipant> accessor : sorted) {
        // Only the requestor receives excludedHash; every other participant gets the two-argument
        // evict from PoolParticipant.
        if (accessor.getParticipant() == requestor) {
          if (accessor.getParticipant().evict(0, bytes, excludedHash)) {
            return true;
          }
        } else {
          if (accessor.getParticipant().evict(0, bytes)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public boolean freeSpace(final PoolAccessor<OffHeapPoolParticipant> preferential, Collection<PoolAccessor<OffHeapPoolParticipant>> from, long bytes) {
    // With a single candidate there is nothing to compare, so the preferred participant evicts
    // directly and a failure throws.
    if (from.size() == 1) {
      if (preferential.getParticipant().evict(0, bytes)) {
        return true;
      } else {
        throw CrossPoolEvictionException.INSTANCE;
      }
    } else {
      List<PoolAccessor<OffHeapPoolParticipant>> subset = new ArrayList(from);
      Collections.shuffle(subset);
      subset = subset.subList(0, Math.min(SAMPLE_SIZE, subset.size()));
      long unloadedSize = getDesiredUnloadedSize(subset);

      float localCost = evictionCost(preferential, unloadedSize);
      float costThreshold;
      // For positive infinity, subtracting a tenth of its absolute value would give NaN, and every
      // comparison with NaN is false, so infinity is kept as the threshold.
      if (Float.isInfinite(localCost)) {
        costThreshold = localCost;
      } else {
        // A local cost of 0.5 gives a threshold of 0.45: a sampled cost of 0.4 throws, while 0.46
        // or the preferred accessor's own 0.5 does not.
        costThreshold = localCost - (0.1f * Math.abs(localCost));
      }
      for(PoolAccessor<OffHeapPoolParticipant> accessor : subset) {
        if(evictionCost(accessor, unloadedSize) < costThreshold) {
          throw CrossPoolEvictionException.INSTANCE;
        }
      }

      if (preferential.getParticipant().evict(0, bytes)) {
        return true;
      } else {
        throw CrossPoolEvictionException.INSTANCE;
      }
    }
  }

  /**
   * Idle participants cost 0 when larger than unloadedSize, or Float.MIN_NORMAL otherwise. A busy
   * one with 30 hits and 10 misses over a count size of 200 costs 0.2, and a count size of 0 gives
   * Infinity.
   */
  private static float evictionCost(PoolAccessor<OffHeapPoolParticipant> accessor, long unloadedSize) {
    float hitRate = accessor.getParticipant().getApproximateHitRate();
    float missRate = accessor.getParticipant().getApproximateMissRate();

    float accessRate = hitRate + missRate;
    if (accessRate == 0.0f) {
      if (accessor.getSize() > unloadedSize) {
        return 0.0f;
      } else {
        return Float.MIN_NORMAL;
      }
    } else {
      long countSize = accessor.getParticipant().getApproximateCountSize();
      float cost = accessRate / countSize;
      if (Float.isNaN(cost)) {
        throw new AssertionError(String.format("NaN Eviction Cost [hit:%f miss:%f size:%d]", hitRate, missRate, countSize));
      }
      return cost;
    }
  }

  /**
   * Integer division, so 1000 over 3 gives 333; an empty collection throws ArithmeticException.
   */
  private long getDesiredUnloadedSize(Collection<PoolAccessor<OffHeapPoolParticipant>> from) {
    return this.poolSize / from.size();
  }
}
