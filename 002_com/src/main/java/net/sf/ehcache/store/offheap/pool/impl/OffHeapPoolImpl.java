/*
 * Holds the state one off-heap pool shares among its participants: a live list of accessors, a
 * single page source built from the configuration, and the evictor. Registering wraps a
 * participant in an OffHeapPoolAccessor; unregistering drops every wrapper of that same instance.
 * The default evictor is given the configured maximum size, which it splits across each sampled
 * batch.
 */
package net.sf.ehcache.store.offheap.pool.impl;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolEvictor;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;

public class OffHeapPoolImpl implements OffHeapPool {

  private final OffHeapPoolEvictor evictor;
  /**
   * Copy-on-write, so iteration runs over a snapshot: unregisterParticipant can remove entries
   * mid-loop, and callers of getPoolAccessors see this live list.
   */
  private final Collection<PoolAccessor<OffHeapPoolParticipant>> accessors = new CopyOnWriteArrayList<PoolAccessor<OffHeapPoolParticipant>>();
  private final OffHeapConfiguration config;
  private final PageSource source;

  public OffHeapPoolImpl(OffHeapConfiguration config) {
    this(config, new OffHeapPoolEvictorImpl(config.getMaximumSize()));
  }

  public OffHeapPoolImpl(OffHeapConfiguration config, OffHeapPoolEvictor evictor) {
    this.config = config;
    this.evictor = evictor;
    // Built once from the configuration's maximum size and chunk-size bounds; every getPageSource
    // call returns this same instance.
    this.source = new UpfrontAllocatingPageSource(OffHeapStoreFactory.getBufferSource(), config.getMaximumSize(),
            config.getMaximumChunkSize(), config.getMinimumChunkSize());
  }

  @Override
  public Collection<PoolAccessor<OffHeapPoolParticipant>> getPoolAccessors() {
    return accessors;
  }

  @Override
  public void registerParticipant(OffHeapPoolParticipant offHeapPoolParticipant) {
    accessors.add(new OffHeapPoolAccessor(offHeapPoolParticipant));
  }

  @Override
  public void unregisterParticipant(OffHeapPoolParticipant offHeapPoolParticipant) {
    for (PoolAccessor<OffHeapPoolParticipant> accessor : accessors) {
      // Identity match, so registering the same participant twice leaves two wrappers, and both
      // are removed here.
      if (accessor.getParticipant() == offHeapPoolParticipant) {
        accessors.remove(accessor);
      }
    }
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
