/*
 * Contract for an off-heap pool: it keeps the registered stores and exposes the page source,
 * configuration and evictor that belong to the pool.
 */
package net.sf.ehcache.store.offheap.pool;

import com.symelia.offheapstore.paging.PageSource;

import java.util.Collection;

import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;

public interface OffHeapPool {

  Collection<OffHeapPoolableStore> getOffHeapPoolableStores();

  void registerStore(OffHeapPoolableStore store);

  void unregisterStore(OffHeapPoolableStore store);

  PageSource getPageSource();

  OffHeapConfiguration getPoolConfiguration();

  OffHeapPoolEvictor getEvictor();
}
