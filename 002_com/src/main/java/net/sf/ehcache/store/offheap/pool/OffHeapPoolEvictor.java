/*
 * Adds two space-freeing calls to the generic pool evictor: one spares a segment of the requesting
 * participant by hash, the other favours one preferred accessor.
 */
package net.sf.ehcache.store.offheap.pool;

import java.util.Collection;

import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolEvictor;

public interface OffHeapPoolEvictor extends PoolEvictor<OffHeapPoolParticipant> {

  boolean freeSpace(Collection<PoolAccessor<OffHeapPoolParticipant>> poolAccessors, long bytes, OffHeapPoolParticipant requestor, int excludedHash);

  boolean freeSpace(PoolAccessor<OffHeapPoolParticipant> preferred, Collection<PoolAccessor<OffHeapPoolParticipant>> from, long needs);
}
