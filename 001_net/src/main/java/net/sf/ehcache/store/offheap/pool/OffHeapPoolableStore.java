package net.sf.ehcache.store.offheap.pool;

public interface OffHeapPoolableStore {

  /**
   * Evict content, if possible, from a store to free some bytes of off-heap space.
   *
   * @param hash hash code identifying the requested mapping to not be evicted
   * @param size number of bytes to free
   * @return true if bytes were possibly freed
   */
  boolean evictFromOffHeap(int hash, long size);

  /**
   * Like evictFromOffHeap(hash, size), but also spares the mapping identified by
   * excludedStoreHash.
   */
  boolean evictFromOffHeap(int excludedHash, long size, int excludedStoreHash);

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
