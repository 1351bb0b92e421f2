/*
 * Replays logged puts into the off-heap backing map and retries whenever a put fails with a
 * cross-pool eviction.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.offheapstore.storage.restartable.OffHeapObjectManagerStripe;

import java.nio.ByteBuffer;

import net.sf.ehcache.store.offheap.EhcacheConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.OffHeapStore;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;

public class EhcacheObjectManagerStripe extends OffHeapObjectManagerStripe<ByteBuffer> {

  private final OffHeapStore store;

  public EhcacheObjectManagerStripe(ByteBuffer id, OffHeapStore store, EhcacheConcurrentOffHeapClockCache backingMap) {
    super(id, backingMap);
    this.store = store;
  }

  @Override
  public void replayPut(ByteBuffer frsKey, ByteBuffer frsValue, long frsId) {
    // Retries until super.replayPut returns. Each CrossPoolEvictionException is passed to the
    // store with the hash taken from the key, then the put runs again. Any other exception leaves
    // the loop.
    while (true) {
      try {
        super.replayPut(frsKey, frsValue, frsId);
        return;
      } catch (CrossPoolEvictionException e) {
        int hash = extractHashCode(frsKey);
        store.handleCrossPoolEvictionException(hash, e);
      }
    }
  }
}
