package com.symelia.offheapstore.eviction;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Interface to track eviction events.
 */
public interface EvictionListener<K, V> {

  /**
   * Called when a mapping is going to be evicted due to memory constraints.
   * <p>
   * <b>Note:</b> Listener implementations must not trigger operations on this cache that might cause another eviction.
   * Otherwise deadlock might occur because eviction listeners are executed while holding a cache segment lock.
   *
   * @param callable evicted mapping
   */
  void evicting(Callable<Map.Entry<K, V>> callable);
}
