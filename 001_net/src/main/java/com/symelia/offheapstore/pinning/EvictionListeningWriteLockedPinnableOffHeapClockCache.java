/*
 * Extends the single-lock pinnable clock cache so that an eviction listener is told about each
 * slot before it is evicted. The listener receives a Callable that reads the entry at that table
 * slot only when called, and the parent eviction runs afterwards in a finally block.
 */
package com.symelia.offheapstore.pinning;

import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.paging.PageSource;

import java.util.Map;
import java.util.concurrent.Callable;

public class EvictionListeningWriteLockedPinnableOffHeapClockCache<K, V> extends WriteLockedPinnableOffHeapClockCache<K, V> {
  
  private final EvictionListener<K, V> listener;
  
  public EvictionListeningWriteLockedPinnableOffHeapClockCache(EvictionListener<K, V> listener, PageSource source, PinnableStorageEngine<? super K, ? super V> storageEngine) {
    super(source, storageEngine);
    this.listener = listener;
  }
  
  public EvictionListeningWriteLockedPinnableOffHeapClockCache(EvictionListener<K, V> listener, PageSource source, PinnableStorageEngine<? super K, ? super V> storageEngine, int tableSize) {
    super(source, storageEngine, tableSize);
    this.listener = listener;
  }

  @Override
  public boolean evict(final int index, final boolean shrink) {
    boolean evicted = false;
    try {
      // The entry is read only if the listener invokes the Callable, and reading happens at
      // whatever moment it is invoked, so a listener that defers the call reads the slot after
      // super.evict has run.
      listener.evicting(new Callable<Map.Entry<K, V>>() {

        @Override
        public Map.Entry<K, V> call() throws Exception {
          return getEntryAtTableOffset(index);
        }
      });
    } finally {
      // Placed in finally so the slot is still evicted when the listener throws; the listener's
      // exception then propagates after super.evict returns, unless super.evict throws its own.
      evicted = super.evict(index, shrink);
    }
    return evicted;
  }
}
