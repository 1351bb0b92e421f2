package net.sf.ehcache.store.offheap;

import com.symelia.offheapstore.Metadata;
import com.symelia.offheapstore.concurrent.AbstractConcurrentOffHeapCache;
import com.symelia.offheapstore.pinning.PinnableCache;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Element;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory.EhcacheSegment;

/**
 * The off-heap map of an off-heap store: elements by key in clock-evicting segments, each entry pinnable.
 */
public class EhcacheConcurrentOffHeapClockCache extends AbstractConcurrentOffHeapCache<Serializable, Element>
    implements PinnableCache<Serializable, Element> {

  private volatile List<ReadWriteLockSync> masterLocks;

  public EhcacheConcurrentOffHeapClockCache(Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory, int concurrency) {
    super(segmentFactory, concurrency);
  }

  /**
   * @return the lock of the key's segment
   */
  public ReentrantReadWriteLock getLock(Object key) {
    return segmentFor(key).getLock();
  }

  /**
   * Removes the key's element if the comparator finds it equal to {@code value}.
   */
  public boolean remove(Object key, Element value, ElementValueComparator comparator) {
    return ((EhcacheSegment) segmentFor(key)).remove(key, value, comparator);
  }

  /**
   * Replaces the key's element by {@code newValue} if the comparator finds it equal to {@code oldValue}.
   */
  public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
    return ((EhcacheSegment) segmentFor(key)).replace(key, oldValue, newValue, comparator);
  }

  /**
   * @return the key's element, pinned, or null if absent
   */
  public Element getAndPin(Serializable key) {
    return segmentFor(key).getValueAndSetMetadata(key, Metadata.PINNED, Metadata.PINNED);
  }

  @Override
  public Element putPinned(Serializable key, Element value) {
    return pinnable(key).putPinned(key, value);
  }

  @Override
  public void setPinning(Serializable key, boolean pinned) {
    pinnable(key).setPinning(key, pinned);
  }

  @Override
  public boolean isPinned(Object key) {
    return pinnable(key).isPinned(key);
  }

  /**
   * Registers the stripe locks, one per segment in {@link #getIndexFor} order, that callers hold around their
   * operations: shrinking for the pool then passes by a segment whose stripe is held by another thread.
   */
  public void registerMasterLocks(List<ReadWriteLockSync> masterLocks) {
    this.masterLocks = masterLocks;
  }

  public boolean tryShrink() {
    // -1 matches no segment index, so every segment is tried.
    return tryShrinkExcept(-1);
  }

  public boolean tryShrinkOthers(int excludedHash) {
    // The requester's own segment is left out, located from its hash the same way lookups locate
    // it.
    return tryShrinkExcept(indexFor(excludedHash));
  }

  private boolean tryShrinkExcept(int excluded) {
    // The list is read once, so a concurrent registerMasterLocks cannot swap it mid-pass. It must
    // hold an entry for every segment.
    List<ReadWriteLockSync> masters = masterLocks;
    boolean shrunk = false;
    for (int i = 0; i < segments.length; i++) {
      // The stripe lock is taken before the segment lock, the same order in which callers hold
      // them.
      Lock master = masters == null ? null : masters.get(i).getReadWriteLock().writeLock();
      // Only tryLock is used, so a pass never waits. A segment whose stripe or own lock is busy is
      // skipped.
      if (i == excluded || (master != null && !master.tryLock())) {
        continue;
      }
      try {
        Lock lock = segments[i].getLock().writeLock();
        if (lock.tryLock()) {
          try {
            // The |= keeps the pass going after a success. The result says whether any segment
            // shrank.
            shrunk |= segments[i].shrink();
          } finally {
            lock.unlock();
          }
        }
      } finally {
        // The stripe is released even when shrink throws.
        if (master != null) {
          master.unlock();
        }
      }
    }
    return shrunk;
  }

  private PinnableSegment<Serializable, Element> pinnable(Object key) {
    return (PinnableSegment<Serializable, Element>) segmentFor(key);
  }
}
