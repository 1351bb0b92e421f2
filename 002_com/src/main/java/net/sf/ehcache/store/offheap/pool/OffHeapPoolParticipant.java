package net.sf.ehcache.store.offheap.pool;

import net.sf.ehcache.pool.PoolParticipant;

public interface OffHeapPoolParticipant extends PoolParticipant {

  /**
   * Asks the participant to evict roughly size bytes, skipping entries that match mask; returns
   * true on success.
   */
  boolean evict(int eviction, long size, int mask);

  long getSizeInBytes();

}
