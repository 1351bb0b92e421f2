package com.symelia.offheapstore.eviction;

import com.symelia.offheapstore.AbstractOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.StorageEngine;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A read/write-locked clock cache segment that tells a listener of each mapping before evicting it.
 */
public class EvictionListeningReadWriteLockedOffHeapClockCache<K, V> extends AbstractOffHeapClockCache<K, V> {

  private final EvictionListener<K, V> listener;

  public EvictionListeningReadWriteLockedOffHeapClockCache(EvictionListener<K, V> listener, PageSource tableSource,
      StorageEngine<? super K, ? super V> storageEngine, int tableSize) {
    super(tableSource, false, storageEngine, tableSize);
    this.listener = listener;
  }

  /**
   * The listener gets the mapping while it is still stored; it is evicted even if the listener throws.
   */
  @Override
  public boolean evict(final int index, boolean shrink) {
    boolean evicted;
    try {
      // The entry is read only if the listener calls for it, and then before super.evict runs.
      listener.evicting(new Callable<Map.Entry<K, V>>() {
        @Override
        public Map.Entry<K, V> call() {
          return getEntryAtTableOffset(index);
        }
      });
    } finally {
      // Eviction runs in finally, so it happens even when the listener throws. The exception still
      // propagates afterwards.
      evicted = super.evict(index, shrink);
    }
    return evicted;
  }
}
