/*
 * Specialises the segmented map to clock-evicting segments. The second constructor builds a
 * factory that gives each of the 16 segments its own new storage engine. Every segment gets the
 * same table page source and eviction listener, and an initial table size of 128.
 */
package com.symelia.offheapstore.concurrent;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.eviction.EvictionListeningReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.util.Factory;

/**
 * A concurrent clock cache: segments evict in clock order when their memory runs out.
 */
public class ConcurrentOffHeapClockCache<K, V> extends AbstractConcurrentOffHeapCache<K, V> {

  private static final int DEFAULT_CONCURRENCY = 16;
  private static final int DEFAULT_TABLE_SIZE = 128;

  public ConcurrentOffHeapClockCache(Factory<? extends Segment<K, V>> segmentFactory, int concurrency) {
    super(segmentFactory, concurrency);
  }

  /**
   * Builds {@link EvictionListeningReadWriteLockedOffHeapClockCache} segments, each with its own storage engine.
   */
  public ConcurrentOffHeapClockCache(PageSource tableSource, Factory<? extends StorageEngine<? super K, ? super V>> storageEngineFactory,
      EvictionListener<K, V> evictionListener) {
    super(segmentFactory(tableSource, storageEngineFactory, evictionListener), DEFAULT_CONCURRENCY);
  }

  private static <K, V> Factory<Segment<K, V>> segmentFactory(final PageSource tableSource,
      final Factory<? extends StorageEngine<? super K, ? super V>> storageEngineFactory, final EvictionListener<K, V> evictionListener) {
    return new Factory<Segment<K, V>>() {
      @Override
      public Segment<K, V> newInstance() {
        StorageEngine<? super K, ? super V> storageEngine = storageEngineFactory.newInstance();
        // If the segment constructor throws, the storage engine made just before is destroyed,
        // since no segment holds it. The error then reaches the base constructor, which destroys
        // the segments already built.
        try {
          return new EvictionListeningReadWriteLockedOffHeapClockCache<K, V>(evictionListener, tableSource, storageEngine, DEFAULT_TABLE_SIZE);
        } catch (RuntimeException e) {
          storageEngine.destroy();
          throw e;
        }
      }
    };
  }
}
