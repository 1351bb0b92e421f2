/*
 * Replays logged put records during a restart by handing each one to the stripe registered for its
 * identifier buffer. If no stripe exists for an identifier, pinning data is skipped and logged
 * once per cache name. Any other identifier kind stops replay with an exception naming its cache,
 * or, if the kind is not recognised, showing the identifier read as chars.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RegisterableObjectManager;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.sf.ehcache.CacheException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhcacheObjectManager extends RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> {

  private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheObjectManager.class);
  /**
   * Copy-on-write set, so replay threads can share it; it holds only names whose pinning data has
   * already been reported.
   */
  private final Set<String> droppedPinningCaches = new CopyOnWriteArraySet<String>();

  @Override
  public void replayPut(ByteBuffer id, ByteBuffer key, ByteBuffer value, long frsId) {
    ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> stripe = getStripeFor(id);
    // A null stripe means nothing registered this identifier, so the record cannot be applied.
    if (stripe == null) {
      if (EhcacheRestartability.isPinningIdentifier(id)) {
        String cache = EhcacheRestartability.getCacheNameFor(id);
        // add returns true only the first time a name is seen, so each cache logs once no matter
        // how many of its records are skipped.
        if (droppedPinningCaches.add(cache)) {
          LOGGER.info("Dropping pinning data for {} (likely due to a cache configuration change)", cache);
        }
      } else {
        if (EhcacheRestartability.isCacheIdentifier(id)) {
          throw new CacheException("Unexpected data for cache " + EhcacheRestartability.getCacheNameFor(id)
                                   + " (this may be due to a corrupted metadata log)");
        } else if (EhcacheRestartability.isWriteBehindIdentifier(id)) {
          throw new CacheException("Unexpected data for write-behind queue " + EhcacheRestartability.getCacheNameFor(id));
        } else if (EhcacheRestartability.isSoftLockIdentifier(id)) {
          throw new CacheException("Unexpected soft-lock data for cache " + EhcacheRestartability.getCacheNameFor(id));
        } else {
          // asCharBuffer reads from the buffer's current position without moving it, so the
          // message shows the remaining bytes as chars.
          throw new IllegalStateException("Unexpected identifier : " + id.asCharBuffer().toString());
        }
      }
    } else {
      stripe.replayPut(key, value, frsId);
    }
  }
}
