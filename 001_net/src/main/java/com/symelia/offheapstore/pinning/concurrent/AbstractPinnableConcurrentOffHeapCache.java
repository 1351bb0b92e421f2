/*
 * A concurrent pinnable cache whose segments must be PinnableSegment instances, with each key's
 * pin operations sent to the segment segmentFor picks. setPinning retries after an
 * OversizeMappingException, first without extra locking and then with every segment write-locked.
 * A lazily built set view joins the pinned keys of all segments, whose iterator and size work only
 * when each segment is an AbstractPinnableOffHeapClockCache.
 */
package com.symelia.offheapstore.pinning.concurrent;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.concurrent.AbstractConcurrentOffHeapCache;
import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.pinning.AbstractPinnableOffHeapClockCache;
import com.symelia.offheapstore.pinning.PinnableCache;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.util.Factory;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractPinnableConcurrentOffHeapCache<K, V> extends AbstractConcurrentOffHeapCache<K, V> implements PinnableCache<K, V> {
  
  /**
   * Built on the first pinnedKeySet call; the field is not volatile, so racing threads may each
   * build a view, but the views keep no state of their own.
   */
  private Set<K> pinnedKeySet;

  public AbstractPinnableConcurrentOffHeapCache(Factory<? extends PinnableSegment<K, V>> segmentFactory, boolean latencyMonitoring) {
    super(segmentFactory, latencyMonitoring);
  }

  public AbstractPinnableConcurrentOffHeapCache(Factory<? extends PinnableSegment<K, V>> segmentFactory, int concurrency, boolean latencyMonitoring) {
    super(segmentFactory, concurrency, latencyMonitoring);
  }

  @Override
  public boolean isPinned(Object key) {
    return segmentFor(key).isPinned(key);
  }

  @Override
  public void setPinning(K key, boolean pinned) {
    try {
      segmentFor(key).setPinning(key, pinned);
    } catch (OversizeMappingException e) {
      try {
        // When the handler returns true, one retry is made before falling back to the global lock;
        // an oversize failure in that retry replaces e and falls through.
        if (handleOversizeMappingException(key.hashCode())) {
          segmentFor(key).setPinning(key, pinned);
          return;
        }
      } catch (OversizeMappingException ex) {
        //fall through
        e = ex;
      }

      // With all segments write-locked, the loop retries while the handler keeps returning true
      // and rethrows the latest OversizeMappingException once it returns false; the locks are
      // released in finally either way.
      writeLockAll();
      try {
        while (true) {
          try {
            segmentFor(key).setPinning(key, pinned);
            break;
          } catch (OversizeMappingException ex) {
            e = ex;
            if (!handleOversizeMappingException(key.hashCode())) {
              throw e;
            }
          }
        }
      } finally {
        writeUnlockAll();
      }
    }
  }

  public Set<K> pinnedKeySet() {
    Set<K> pks = pinnedKeySet;
    if (pks == null) {
      pinnedKeySet = pks = new AggregatePinnedKeySet();
    }
    return pks;
  }

  @Override
  public void unpinAll() {
    for (Segment<K, V> s : segments) {
      ((PinnableSegment<K, V>) s).unpinAll();
    }
  }

  @Override
  protected PinnableSegment<K, V> segmentFor(Object key) {
    return (PinnableSegment<K, V>) super.segmentFor(key);
  }
  
  private class AggregatePinnedKeySet extends AbstractSet<K> {

    public AggregatePinnedKeySet() {
    }

    @Override
    public Iterator<K> iterator() {
      return new AggregateIterator<K>() {

        @Override
        protected Iterator<K> getNextIterator() {
          // Each call takes the next segment from listIterator and chains that segment's own
          // pinned-key iterator.
          return AbstractPinnableOffHeapClockCache.class.cast(listIterator.next()).pinnedKeySet().iterator();
        }
      };
    }

    @Override
    public int size() {
      // Sums per-segment counts without locking, so under concurrent pinning the total may not
      // match any single moment.
      int size = 0;
      for (Segment<K, V> segment : segments) {
        size += AbstractPinnableOffHeapClockCache.class.cast(segment).pinnedKeySet().size();
      }
      return size;
    }

    @Override
    public boolean remove(Object o) {
      // Removal through the view is refused; unpinning goes through setPinning or unpinAll.
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o) {
      // Membership needs both a pin flag and a present mapping, so a key reported pinned but
      // absent from the map is not a member.
      return AbstractPinnableConcurrentOffHeapCache.this.isPinned(o) && AbstractPinnableConcurrentOffHeapCache.this.containsKey(o);
    }
  }
}
