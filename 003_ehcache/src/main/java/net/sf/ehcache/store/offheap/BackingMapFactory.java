/*
 * Declares how an off-heap store's backing map is built, given the store and the pool participant
 * the map reports to.
 */
package net.sf.ehcache.store.offheap;

import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;

import com.symelia.offheapstore.concurrent.AbstractConcurrentOffHeapCache;

public interface BackingMapFactory<T extends AbstractConcurrentOffHeapCache, S> {
  T create(S store, OffHeapPoolParticipant participant);
}
