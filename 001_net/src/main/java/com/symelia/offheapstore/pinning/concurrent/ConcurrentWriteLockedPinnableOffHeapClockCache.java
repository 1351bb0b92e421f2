/*
 * A concurrent pinnable clock cache whose segments come from
 * WriteLockedPinnableOffHeapClockCacheFactory, with latency monitoring turned off in every
 * constructor. Supplying an eviction listener, a total table size with concurrency, or both
 * selects the matching factory constructor.
 */
package com.symelia.offheapstore.pinning.concurrent;

import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableStorageEngine;
import com.symelia.offheapstore.util.Factory;

public class ConcurrentWriteLockedPinnableOffHeapClockCache<K, V> extends AbstractPinnableConcurrentOffHeapCache<K, V> {
  
  public ConcurrentWriteLockedPinnableOffHeapClockCache(PageSource tableSource, Factory<? extends PinnableStorageEngine<? super K, ? super V>> storageEngineFactory) {
    // Concurrency is left to the parent's default here.
    super(new WriteLockedPinnableOffHeapClockCacheFactory(tableSource, storageEngineFactory), false);
  }

  public ConcurrentWriteLockedPinnableOffHeapClockCache(PageSource tableSource, Factory<? extends PinnableStorageEngine<? super K, ? super V>> storageEngineFactory, EvictionListener<K, V> evictionListener) {
    super(new WriteLockedPinnableOffHeapClockCacheFactory(tableSource, storageEngineFactory, evictionListener), false);
  }

  public ConcurrentWriteLockedPinnableOffHeapClockCache(PageSource tableSource, Factory<? extends PinnableStorageEngine<? super K, ? super V>> storageEngineFactory, long tableSize, int concurrency) {
    // The per-segment table size is tableSize / concurrency cast to int: 100 over 3 gives 33 each
    // with one slot lost, and a quotient above Integer.MAX_VALUE does not survive the cast intact.
    super(new WriteLockedPinnableOffHeapClockCacheFactory(tableSource, storageEngineFactory, (int) (tableSize/concurrency)), concurrency, false);
  }

  public ConcurrentWriteLockedPinnableOffHeapClockCache(PageSource tableSource, Factory<? extends PinnableStorageEngine<? super K, ? super V>> storageEngineFactory, EvictionListener<K, V> evictionListener, long tableSize, int concurrency) {
    // Same per-segment split as the constructor without a listener, with the listener also passed
    // to the segment factory.
    super(new WriteLockedPinnableOffHeapClockCacheFactory(tableSource, storageEngineFactory, evictionListener, (int) (tableSize/concurrency)), concurrency, false);
  }
}
