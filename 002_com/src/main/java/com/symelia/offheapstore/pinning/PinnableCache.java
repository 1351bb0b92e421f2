package com.symelia.offheapstore.pinning;

import java.util.concurrent.ConcurrentMap;

/**
 * A cache that supports selective pinning of cache entries.
 */
public interface PinnableCache<K, V> extends ConcurrentMap<K, V> {

  /**
   * Query whether a cached record is pinned in the cache.
   *
   * @param key the key to inspect
   * @return {@code true} if the mapping for the requested key is pinned and
   *          {@code false} if the requested mapping isn't pinned or is absent
   *          from the cache
   */
  boolean isPinned(Object key);

  /**
   * Sets whether the cached mapping for {@code key} is pinned.  If
   * {@code pinned} is set and {@code key} is not mapped the cache will <b>not</b> be
   * modified.
   *
   * @param key the key of the mapping to pin
   * @param pinned {@code true} if the mapping should be pinned, {@code false} if it should not be
   */
  void setPinning(K key, boolean pinned);

  /**
   * Puts the given value as pinned so that it is kept in the cache as long as possible.
   *
   * @param key - property name
   * @param value - property value
   */
  V putPinned(K key, V value);
}
