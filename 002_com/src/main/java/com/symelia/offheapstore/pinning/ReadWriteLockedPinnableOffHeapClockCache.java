package com.symelia.offheapstore.pinning;

import com.symelia.offheapstore.AbstractOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.StorageEngine;

/**
 * A read/write-locked clock cache segment whose mappings can be pinned: the clock passes pinned mappings by.
 */
public class ReadWriteLockedPinnableOffHeapClockCache<K, V> extends AbstractOffHeapClockCache<K, V> implements PinnableSegment<K, V> {

  public ReadWriteLockedPinnableOffHeapClockCache(PageSource tableSource, boolean tableAllocationsSteal,
      StorageEngine<? super K, ? super V> storageEngine, int tableSize) {
    // All arguments go to the clock cache unchanged. This class adds no state of its own for
    // pinning.
    super(tableSource, tableAllocationsSteal, storageEngine, tableSize);
  }
}
