package net.sf.ehcache.store.offheap.pool;

import net.sf.ehcache.pool.PoolParticipant;

public interface OffHeapPoolParticipant extends PoolParticipant {

  /**
   * Asks the participant to evict roughly size bytes, skipping the segment chosen by
   * excludedHash; returns true on success.
   */
  boolean evict(int count, long size, int excludedHash);

  long getSizeInBytes();

}
