/*
 * Adapts off-heap eviction callbacks to caching-tier listeners: on each eviction the lazily
 * supplied entry is resolved once, and its key and value go to every listener in list order. The
 * default constructor uses a copy-on-write list, so listeners can be added while an eviction is
 * iterating.
 */
package net.sf.ehcache.store.offheap.cachingtier;

import com.symelia.offheapstore.eviction.EvictionListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.store.CachingTier;

public final class CachingTierEvictionListener<K, V> implements EvictionListener<K, V> {

  private final List<CachingTier.Listener<K, V>> listeners;

  public CachingTierEvictionListener() {
    this(new CopyOnWriteArrayList<CachingTier.Listener<K, V>>());
  }

  public CachingTierEvictionListener(List<CachingTier.Listener<K, V>> listeners) {
    this.listeners = listeners;
  }

  @Override
  public void evicting(Callable<Map.Entry<K, V>> entryThunk) {
    Map.Entry<K, V> entry;
    try {
      // The thunk is called once, before the loop, so all listeners see the same entry. Checked
      // exceptions are wrapped in a RuntimeException, and runtime ones are rethrown unchanged.
      entry = entryThunk.call();
    } catch (Exception e) {
      throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
    }

    for (CachingTier.Listener<K, V> listener : listeners) {
      listener.evicted(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Returns the live list rather than a copy, so additions made through it reach later evictions.
   */
  public List<CachingTier.Listener<K, V>> getListeners() {
    return listeners;
  }

}
