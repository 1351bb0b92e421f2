package net.sf.ehcache.store.offheap.pool;

public interface OffHeapPoolableStore {

  /**
   * Evict content, if possible, from a store to free some bytes of off-heap space.
   *
   * @param count number of mappings to evict, a hint the store may ignore
   * @param size number of bytes to free
   * @return true if bytes were possibly freed
   */
  boolean evictFromOffHeap(int count, long size);

  /**
   * Like evictFromOffHeap(count, size), but also spares the mapping identified by
   * excludedHash.
   */
  boolean evictFromOffHeap(int count, long size, int excludedHash);

  /**
   * Approximate number of mappings; used as the divisor in eviction cost.
   */
  long getApproximateSize();

  float getApproximateOffHeapHitRate();

  float getApproximateOffHeapMissRate();

  long getApproximateSizeInBytes();

  /**
   * Allocated off-heap capacity; eviction averages this to set the desired unloaded size.
   */
  long getApproximateAllocatedCapacityInBytes();
}
