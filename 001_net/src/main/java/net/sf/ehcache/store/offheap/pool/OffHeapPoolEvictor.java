/*
 * Evictor that frees off-heap bytes across stores, either sparing a requestor's mapping by hash or
 * weighing one home store against remotes.
 */
package net.sf.ehcache.store.offheap.pool;

import java.util.Collection;

import net.sf.ehcache.pool.PoolEvictor;

public interface OffHeapPoolEvictor extends PoolEvictor<OffHeapPoolableStore> {

  boolean freeSpace(Collection<OffHeapPoolableStore> in, long size, OffHeapPoolableStore requestor, int hash);

  boolean freeSpace(OffHeapPoolableStore home, Collection<OffHeapPoolableStore> remotes, long size);

}
