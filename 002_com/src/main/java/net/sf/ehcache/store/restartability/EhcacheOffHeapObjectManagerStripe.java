/*
 * Replays logged entries into an offheap backing cache and retries each put that fails because
 * space must first be freed in another pool. The store passed to the constructor does that
 * freeing, keyed by the entry's hash.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.offheapstore.storage.restartable.OffHeapObjectManagerStripe;

import java.nio.ByteBuffer;

import net.sf.ehcache.store.offheap.EhcacheConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.OffHeapStore;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;

/**
 * OffHeapObjectManagerStripe implementation that retries replayed puts after letting the store handle cross-pool evictions.
 * 
 */
public class EhcacheOffHeapObjectManagerStripe extends OffHeapObjectManagerStripe<ByteBuffer> {

  private final OffHeapStore store;

  public EhcacheOffHeapObjectManagerStripe(ByteBuffer identifier, OffHeapStore store, EhcacheConcurrentOffHeapClockCache backing) {
    super(identifier, backing);
    this.store = store;
  }

  @Override
  public void replayPut(ByteBuffer frsBinaryKey, ByteBuffer frsBinaryValue, long lsn) {
    // Loops until the put goes through. Each CrossPoolEvictionException is handed to the store
    // with the hash taken from the key, and then the same put is tried again. Any other exception
    // leaves the loop.
    while (true) {
      try {
        super.replayPut(frsBinaryKey, frsBinaryValue, lsn);
        return;
      } catch (CrossPoolEvictionException ex) {
        int hash = extractHashCode(frsBinaryKey);
        store.handleCrossPoolEvictionException(hash, ex);
      }
    }
  }
}
