/*
 * Holds one off-heap pool: its configuration, its evictor, the stores registered with it and a
 * page source. The page source is built once at construction from the configured maximum size and
 * chunk bounds, over the factory's buffer source. Stores are added and removed through the
 * register calls, and the getter hands out the live list rather than a copy.
 */
package net.sf.ehcache.store.offheap.pool.impl;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolEvictor;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;

public class OffHeapPoolImpl implements OffHeapPool {

  private final OffHeapPoolEvictor evictor;
  /**
   * A copy-on-write list, so iterators see a snapshot and registration can run while another
   * thread walks the stores; a store registered twice appears twice, and each unregister removes
   * one occurrence.
   */
  private final Collection<OffHeapPoolableStore> caches = new CopyOnWriteArrayList<OffHeapPoolableStore>();
  private final OffHeapConfiguration config;

  private final PageSource source;

  public OffHeapPoolImpl(OffHeapConfiguration config, OffHeapPoolEvictor evictor) {
    this.config = config;
    this.evictor = evictor;
    this.source = new UpfrontAllocatingPageSource(OffHeapStoreFactory.getBufferSource(),
                                                  config.getMaximumSize(),
                                                  config.getMaximumChunkSize(),
                                                  config.getMinimumChunkSize());
  }

  @Override
  public Collection<OffHeapPoolableStore> getOffHeapPoolableStores() {
    return caches;
  }

  @Override
  public void registerStore(OffHeapPoolableStore store) {
    caches.add(store);
  }

  @Override
  public void unregisterStore(OffHeapPoolableStore store) {
    caches.remove(store);
  }

  @Override
  public PageSource getPageSource() {
    return source;
  }

  @Override
  public OffHeapConfiguration getPoolConfiguration() {
    return config;
  }

  @Override
  public OffHeapPoolEvictor getEvictor() {
    return evictor;
  }
}
