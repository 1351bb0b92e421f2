/*
 * Base for restartable maps whose mutating calls (put, remove and clear) rethrow any
 * RuntimeException from the inherited map as a CacheException that wraps it. Calls that are not
 * overridden behave as inherited. Both constructors only forward their arguments, and the first
 * one also chooses whether writes are synchronous.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.RestartableMap;

import net.sf.ehcache.CacheException;

/**
 * Convenience adapter for <code>RestartableMap</code> that translates {@code RuntimeException}s thrown by upstream
 * implementations to {@code CacheException}s.
 *
 */
public abstract class EhcacheRestartableMap<K, V, RI, RK, RV> extends RestartableMap<K, V, RI, RK, RV> {

  public EhcacheRestartableMap(RI identifier, RestartStore<RI, RK, RV> restartability, boolean synchronousWrites) {
    super(identifier, restartability, synchronousWrites);
  }

  public EhcacheRestartableMap(RI identifier, RestartStore<RI, RK, RV> restartability) {
    super(identifier, restartability);
  }

  @Override
  public V put(K key, V value) {
    try {
      return super.put(key, value);
    } catch (RuntimeException e) {
      throw new CacheException(e);
    }
  }

  @Override
  public V remove(Object key) {
    try {
      return super.remove(key);
    } catch (RuntimeException e) {
      throw new CacheException(e);
    }
  }

  @Override
  public void clear() {
    try {
      super.clear();
    } catch (RuntimeException e) {
      throw new CacheException(e);
    }
  }
}
