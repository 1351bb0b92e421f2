/*
 * Defines a pool shared by off-heap participants: one accessor per registered participant, plus
 * the page source, configuration and evictor that frees space across them.
 */
package net.sf.ehcache.store.offheap.pool;

import com.symelia.offheapstore.paging.PageSource;

import java.util.Collection;

import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;

public interface OffHeapPool {

  Collection<PoolAccessor<OffHeapPoolParticipant>> getPoolAccessors();

  void registerParticipant(OffHeapPoolParticipant poolParticipant);

  void unregisterParticipant(OffHeapPoolParticipant poolParticipant);

  PageSource getPageSource();

  OffHeapConfiguration getPoolConfiguration();
  
  OffHeapPoolEvictor getEvictor();
}
