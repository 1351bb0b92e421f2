/*
 * A concurrent map whose keys can be pinned, tested for pinning, and unpinned together.
 */
package com.symelia.offheapstore.pinning;

import java.util.concurrent.ConcurrentMap;

public interface PinnableCache<K, V> extends ConcurrentMap<K, V> {

  boolean isPinned(Object key);
  
  void setPinning(K key, boolean pinned);
  
  void unpinAll();
}
