/*
 * A concurrent pinnable clock cache whose segments come from
 * ReadWriteLockedPinnableOffHeapClockCacheFactory, with latency monitoring turned off in every
 * constructor. The constructors differ only in whether an eviction listener and a total table size
 * with a concurrency level are supplied.
 */
package com.symelia.offheapstore.pinning.concurrent;

import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableStorageEngine;
import com.symelia.offheapstore.util.Factory;

public class ConcurrentPinnableOffHeapClockCache<K, V> extends AbstractPinnableConcurrentOffHeapCache<K, V> {
  
  public ConcurrentPinnableOffHeapClockCache(PageSource tableSource, Factory<? extends PinnableStorageEngine<? super K, ? super V>> storageEngineFactory) {
    // Concurrency is left to the parent's default here.
    super(new ReadWriteLockedPinnableOffHeapClockCacheFactory(tableSource, storageEngineFactory), false);
  }

  public ConcurrentPinnableOffHeapClockCache(PageSource tableSource, Factory<? extends PinnableStorageEngine<? super K, ? super V>> storageEngineFactory, EvictionListener<K, V> evictionListener) {
    super(new ReadWriteLockedPinnableOffHeapClockCacheFactory(tableSource, storageEngineFactory, evictionListener), false);
  }

  public ConcurrentPinnableOffHeapClockCache(PageSource tableSource, Factory<? extends PinnableStorageEngine<? super K, ? super V>> storageEngineFactory, long tableSize, int concurrency) {
    // The total table size is split across segments by integer division and the remainder is
    // dropped: tableSize 1000 with concurrency 16 gives 62 per segment, 992 in all. A concurrency
    // of zero throws ArithmeticException.
    super(new ReadWriteLockedPinnableOffHeapClockCacheFactory(tableSource, storageEngineFactory, (int) (tableSize/concurrency)), concurrency, false);
  }

  public ConcurrentPinnableOffHeapClockCache(PageSource tableSource, Factory<? extends PinnableStorageEngine<? super K, ? super V>> storageEngineFactory, EvictionListener<K, V> evictionListener, long tableSize, int concurrency) {
    // Same per-segment split as the listener-free constructor, with the listener also handed to
    // the segment factory.
    super(new ReadWriteLockedPinnableOffHeapClockCacheFactory(tableSource, storageEngineFactory, evictionListener, (int) (tableSize/concurrency)), concurrency, false);
  }
}
