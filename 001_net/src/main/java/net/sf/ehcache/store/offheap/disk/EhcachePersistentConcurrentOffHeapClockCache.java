/*
 * A segmented, persistent off-heap map from Serializable keys to Element values. Each segment is
 * built by an EhcachePersistentSegmentFactory, and its lock guards the keys hashed to it. Besides
 * per-key and per-segment locks, the map offers comparator-based remove and replace, which go to
 * the segment that owns the key. It also offers a backlog check that compares the estimated bytes
 * queued in the write pool against the configured spool buffer. Eviction starts at a random
 * segment and wraps around, so repeated evictions are spread over the segments.
 */
package net.sf.ehcache.store.offheap.disk;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.AbstractPersistentConcurrentOffHeapMap;
import com.symelia.offheapstore.disk.persistent.PersistentStorageEngine;
import com.symelia.offheapstore.statistics.SwitchableDelegatingSegment;
import com.symelia.offheapstore.util.Factory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.offheap.EhcacheConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.factories.EhcachePersistentSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcachePersistentSegmentFactory.EhcachePersistentSegment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Ehcache flavored map implementation.
 */
public class EhcachePersistentConcurrentOffHeapClockCache extends AbstractPersistentConcurrentOffHeapMap<Serializable, Element> {

    /**
     * Used only by bufferFull to log write backlogs.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheConcurrentOffHeapClockCache.class);

    /**
     * Picks the first segment that evictOne tries.
     */
    private final Random rnd = new Random();

    private final DiskWriteThreadPool writePool;
    /**
     * Built on the first call to getOrderedLocks and reused afterwards; null until then.
     */
    private List<ReentrantReadWriteLock> locks;

    /**
     * Estimated bytes per mapping, or -1 while unknown (empty map); bufferFull fills it in lazily
     * and refreshes it whenever a backlog is detected.
     */
    private volatile long averageMappingSize = -1L;

    private final long diskSpoolBufferSize;

    private final String cacheName;
    
    public EhcachePersistentConcurrentOffHeapClockCache(RegisteredEventListeners evictionListener, 
            CacheConfiguration config, MappedPageSource source, DiskWriteThreadPool writePool, 
            Factory<? extends PersistentStorageEngine<Serializable, Element>> storageEngineFactory, int initialTableSize, int concurrency) {
        super(new EhcachePersistentSegmentFactory(evictionListener, source, storageEngineFactory, initialTableSize,
                config.getMaxEntriesLocalDisk(), true), concurrency, false);
        // The long multiplier keeps MB-to-bytes conversion out of int overflow, e.g. 30 MB becomes
        // 31,457,280 bytes.
        this.diskSpoolBufferSize = config.getDiskSpoolBufferSizeMB() * 1024L * 1024L;
        this.writePool = writePool;
        this.cacheName = config.getName();
    }

    public EhcachePersistentConcurrentOffHeapClockCache(ObjectInput input, 
            RegisteredEventListeners evictionListener, CacheConfiguration config, MappedPageSource source, 
            DiskWriteThreadPool writePool, Factory<? extends PersistentStorageEngine<Serializable, Element>> storageEngineFactory, int initialTableSize) throws IOException {
        super(new EhcachePersistentSegmentFactory(evictionListener, source, storageEngineFactory, initialTableSize,
                config.getMaxEntriesLocalDisk(), false), readSegmentCount(input), false);
        this.diskSpoolBufferSize = config.getDiskSpoolBufferSizeMB() * 1024L * 1024L;
        this.writePool = writePool;
        this.cacheName = config.getName();
    }
    
    /**
     * Returns the lock of the segment that holds the key, so callers can make a read and a
     * following write on that key atomic.
     */
    public ReentrantReadWriteLock getLock(Object key) {
        return segmentFor(key).getLock();
    }
    
    /**
     * Estimates queued bytes as queue length times average mapping size, e.g. 1,000 queued writes
     * of 2,048 bytes is 2,048,000, which exceeds a 1 MB (1,048,576) buffer. While the average is
     * -1 the product is never positive, so an empty map never reports a backlog.
     */
    public boolean bufferFull() {
        if (averageMappingSize < 0L) {
            averageMappingSize = getAverageMappingSize();
        }
        long estimatedQueueSize = writePool.getTotalQueueSize() * averageMappingSize;
        boolean backedUp = estimatedQueueSize > diskSpoolBufferSize;
        if (backedUp) {
            // Recomputes the average on each backlog so later checks track the current entry
            // sizes.
            averageMappingSize = getAverageMappingSize();
            LOGGER.debug("A back up on disk store puts occurred. Consider increasing diskSpoolBufferSizeMB for cache " + cacheName);
        }

        return backedUp;
    }

    /**
     * Integer average of occupied bytes per entry, e.g. 10,000 bytes over 4 entries gives 2,500;
     * an empty map returns -1 instead of dividing by zero.
     */
    private long getAverageMappingSize() {
        long size = getSize();
        if (size == 0) {
            return -1L;
        } else {
            return (getOccupiedMemory() / size);
        }
    }

    /**
     * Locks are listed in segment-array order, in an unmodifiable list.
     */
    public List<ReentrantReadWriteLock> getOrderedLocks() {
        List<ReentrantReadWriteLock> l = locks;
        return l == null ? (locks = generateLockList()) : l;
    }
    
    private List<ReentrantReadWriteLock> generateLockList() {
        List<ReentrantReadWriteLock> l = new ArrayList<ReentrantReadWriteLock>(segments.length);
        for (Segment<?, ?> c : segments) {
            l.add(c.getLock());
        }
        
        return Collections.unmodifiableList(l);
    }
    
    /**
     * The cast relies on the segments coming from EhcachePersistentSegmentFactory; the comparator
     * decides whether the stored value matches element.
     */
    public boolean remove(Object key, Element element, ElementValueComparator comparator) {
        EhcachePersistentSegment segment = (EhcachePersistentSegment) segmentFor(key);
        return segment.remove(key, element, comparator);
    }
    
    public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
        EhcachePersistentSegment segment = (EhcachePersistentSegment) segmentFor(key);
        return segment.replace(key, oldValue, newValue, comparator);
    }
    
    /**
     * Tries segments from a random start to the end, then from 0 up to the start, e.g. with 4
     * segments and start 2 the order is 2, 3, 0, 1. Returns null only if no segment yields an
     * element.
     */
    public Element evictOne() {
        int start = rnd.nextInt(segments.length);
        for (int i = start; i < segments.length; i++) {
            Element evicted = evictFromSegmentAt(i);
            if (evicted != null) {
                return evicted;
            }
        }
        for (int i = 0; i < start; i++) {
            Element evicted = evictFromSegmentAt(i);
            if (evicted != null) {
                return evicted;
            }
        }
        
        return null;
    }

    /**
     * Skips empty segments, and unwraps a SwitchableDelegatingSegment to reach the
     * EhcachePersistentSegment that performs the eviction.
     */
    private Element evictFromSegmentAt(int segmentIdx) {
        if (segments[segmentIdx].getSize() == 0L) {
            return null;
        } else {
            EhcachePersistentSegment segment;
            if (segments[segmentIdx] instanceof SwitchableDelegatingSegment) {
                segment = (EhcachePersistentSegment) ((SwitchableDelegatingSegment) segments[segmentIdx]).getDelegate();
            } else {
                segment = (EhcachePersistentSegment) segments[segmentIdx];
            }

            return segment.evict();
        }
    }

}
