/*
 * Splits a persistent off-heap map from Serializable keys to Elements into segments made by
 * EhcachePersistentSegmentFactory. The map is either built fresh or rebuilt from an ObjectInput,
 * whose stored segment count sets the concurrency. It gives per-key and ordered access to the
 * segment locks and passes comparator-based remove and replace to the key's segment. Eviction
 * scans the segments from a random start, and pinning works through a metadata bit. bufferFull
 * estimates the bytes queued for disk writes from the average mapping size and compares them with
 * the spool buffer. The average size and the lock list are both computed lazily and cached in
 * fields.
 */
package net.sf.ehcache.store.offheap.disk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.offheap.EhcacheConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.factories.EhcachePersistentSegmentFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.symelia.offheapstore.Metadata;
import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.AbstractPersistentConcurrentOffHeapMap;
import com.symelia.offheapstore.disk.persistent.PersistentStorageEngine;
import com.symelia.offheapstore.util.Factory;
import org.quarorio.statistics.observer.OperationObserver;

public class EhcachePersistentConcurrentOffHeapClockCache extends AbstractPersistentConcurrentOffHeapMap<Serializable, Element> {

  /**
   * The logger takes its name from EhcacheConcurrentOffHeapClockCache, so messages from this class
   * appear under that name.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheConcurrentOffHeapClockCache.class);

  private final DiskWriteThreadPool             writePool;
  private final long                            diskSpoolBufferSize;
  private final String cacheName;
  private final Random rnd = new Random();
  /**
   * Filled in on the first call to getOrderedLocks and reused on later calls.
   */
  private List<ReentrantReadWriteLock> locks;

  /**
   * -1 means no average is known yet. bufferFull refreshes the value only when the buffer looks
   * backed up, or while it is still -1.
   */
  private volatile long averageMappingSize = -1;

  public EhcachePersistentConcurrentOffHeapClockCache(RegisteredEventListeners evictionListener,
                                                      OperationObserver<EvictionOutcome> evictionObserver, CacheConfiguration config,
                                                      MappedPageSource source, DiskWriteThreadPool writePool, Factory<? extends PersistentStorageEngine<Serializable, Element>> storageEngineFactory,
                                                      int initialTableSize, int concurrency) {
    super(new EhcachePersistentSegmentFactory(evictionListener, evictionObserver, source, storageEngineFactory,
                                              initialTableSize, config.getMaxEntriesLocalDisk(), true), concurrency);
    // The long literals force 64-bit arithmetic, so large MB settings do not overflow int. For
    // example, 30 MB becomes 31,457,280 bytes.
    this.diskSpoolBufferSize = config.getDiskSpoolBufferSizeMB() * 1024L * 1024L;
    this.writePool = writePool;
    this.cacheName = config.getName();
  }

  public EhcachePersistentConcurrentOffHeapClockCache(ObjectInput input, RegisteredEventListeners evictionListener,
                                                      OperationObserver<EvictionOutcome> evictionObserver, CacheConfiguration config,
                                                      MappedPageSource source, DiskWriteThreadPool writePool, Factory<? extends PersistentStorageEngine<Serializable, Element>> storageEngineFactory,
                                                      int initialTableSize) throws IOException {
    super(new EhcachePersistentSegmentFactory(evictionListener, evictionObserver, source, storageEngineFactory,
                                              initialTableSize, config.getMaxEntriesLocalDisk(), false), readSegmentCount(input));
    this.diskSpoolBufferSize = config.getDiskSpoolBufferSizeMB() * 1024L * 1024L;
    this.writePool = writePool;
    this.cacheName = config.getName();
  }

  public ReentrantReadWriteLock getLock(Object key) {
    return segmentFor(key).getLock();
  }

  /**
   * Return whether the disk buffer is considered full. The estimated size of the
   * queued disk writes is compared against diskSpoolBufferSizeMB.
   * <p>This method does not wait for any locks.
   * @return true if the disk store write threads have backed up.
   */
  public boolean bufferFull() {
    // If the map is still empty, the average stays -1. The estimate is then zero or negative and
    // never exceeds the buffer, so an empty map never reports full.
    if (averageMappingSize < 0) {
        averageMappingSize = getAverageMappingSize();
    }

    // The estimate is queued entries times average bytes per mapping. For example, 1,000 queued
    // writes at 2,048 bytes each gives 2,048,000 bytes, which is below a 30 MB buffer, so the
    // result is false.
    long estimatedQueueSize = writePool.getTotalQueueSize() * averageMappingSize;
    boolean backedUp = estimatedQueueSize > diskSpoolBufferSize;
    if (backedUp) {
      // The average is recomputed only on a backlog, so the common non-full path reads no map
      // totals.
      averageMappingSize = getAverageMappingSize();
      LOGGER.debug("A back up on disk store puts occurred. Consider increasing diskSpoolBufferSizeMB for cache " + cacheName);
    }
    return backedUp;
  }

  /**
   * Gives the average bytes per entry as occupied memory divided by entry count; for example,
   * 1,048,576 bytes over 512 entries gives 2,048. An empty map returns -1 instead of dividing by
   * zero, which keeps the unknown sentinel.
   */
  private long getAverageMappingSize() {
    long size = getSize();
    if (size == 0) {
      return -1;
    } else {
      return getOccupiedMemory() / size;
    }
  }

  /**
   * The list follows the order of the segments array, so every caller that locks in list order
   * takes the locks in the same sequence.
   */
  public List<ReentrantReadWriteLock> getOrderedLocks() {
    List<ReentrantReadWriteLock> l = locks;
    if (l == null) {
      locks = l = generateLockList();
    }
    return l;
  }

  private List<ReentrantReadWriteLock> generateLockList() {
    List<ReentrantReadWriteLock> l = new ArrayList<ReentrantReadWriteLock>(segments.length);
    for (Segment<?, ?> c : segments) {
      l.add(c.getLock());
    }
    // Callers get a read-only view, so the shared cached list cannot be changed through it.
    return Collections.unmodifiableList(l);
  }

  public boolean remove(final Object key, final Element element, final ElementValueComparator comparator) {
    // The cast relies on the factory having built every segment as an EhcachePersistentSegment.
    EhcachePersistentSegmentFactory.EhcachePersistentSegment segment = (EhcachePersistentSegmentFactory.EhcachePersistentSegment) segmentFor(key);
    return segment.remove(key, element, comparator);
  }

  public boolean replace(final Serializable key, final Element oldValue, final Element newValue, final ElementValueComparator comparator) {
    EhcachePersistentSegmentFactory.EhcachePersistentSegment segment = (EhcachePersistentSegmentFactory.EhcachePersistentSegment) segmentFor(key);
    return segment.replace(key, oldValue, newValue, comparator);
  }

  /**
   * Evict an element from the cache. This will always evict a single element, otherwise returning null. Many such calls may be required to
   * free the desired amount of space.
   *
   * @return the evicted element, or null if nothing could be evicted
   */
  public Element evictOne() {
    // Starting at a random segment spreads evictions, and the two loops wrap around so each
    // segment is tried once. For example, with 16 segments and a start of 10, it tries 10 to 15
    // and then 0 to 9.
    int start = rnd.nextInt(segments.length);
    for (int i=start;i<segments.length;i++) {
      Element evicted = evictFromSegmentAt(i);
      if (evicted != null) {
        return evicted;
      }
    }
    for (int i=0;i<start;i++) {
      Element evicted = evictFromSegmentAt(i);
      if (evicted != null) {
        return evicted;
      }
    }

    return null;
  }

  public Element getAndPin(Serializable key) {
    // The mask and the value are both PINNED, so the read also sets the pinned bit on the entry it
    // returns.
    return segmentFor(key).getValueAndSetMetadata(key, Metadata.PINNED, Metadata.PINNED);
  }

  private Element evictFromSegmentAt(int segmentIdx) {

    // Empty segments are skipped without calling evict on them.
    if (segments[segmentIdx].getSize() == 0) {
      return null;
    } else {
      return ((EhcachePersistentSegmentFactory.EhcachePersistentSegment) segments[segmentIdx]).evict();
    }
  }

  public boolean isPinned(Object key) {
    Segment<Serializable, Element> segment = segmentFor(key);
    // The empty-segment check short-circuits, so the pinned lookup and the cast run only when the
    // segment holds entries.
    return segment.getSize() != 0
           && ((EhcachePersistentSegmentFactory.EhcachePersistentSegment) segment).isPinned(key);
  }
}
