/*
 * Sends each entry replayed from the restart log to the stripe registered for its identifier. Both
 * replay methods go through getGuardedStripeFor, which throws when no stripe is registered. The
 * identifier's prefix (pinning, cache, write-behind or soft-lock) picks the message and names the
 * cache; any other identifier raises IllegalStateException.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RegisterableObjectManager;

import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;

public class EhcacheObjectManager extends RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> {

  @Override
  public int replayConcurrency(ByteBuffer id, ByteBuffer key) {
    return getGuardedStripeFor(id).replayConcurrency(key);
  }

  @Override
  public void replayPut(ByteBuffer id, ByteBuffer key, ByteBuffer value, long lsn) {
    ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> stripe = getGuardedStripeFor(id);
    stripe.replayPut(key, value, lsn);
  }

  /**
   * A null stripe means replayed data has no registered owner, so recovery stops here rather than
   * dropping the entry.
   */
  protected ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> getGuardedStripeFor(ByteBuffer id) {
    ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> stripe = getStripeFor(id);
    if (stripe == null) {
      if (EhcacheRestartability.isPinningIdentifier(id)) {
        throw new CacheException("Unexpected pinning data for cache " + EhcacheRestartability.getCacheNameFor(id));
      } else if (EhcacheRestartability.isCacheIdentifier(id)) {
        throw new CacheException("Unexpected data for cache " + EhcacheRestartability.getCacheNameFor(id)
                                 + " (this may be due to a corrupted metadata log)");
      } else if (EhcacheRestartability.isWriteBehindIdentifier(id)) {
        throw new CacheException("Unexpected data for write-behind queue " + EhcacheRestartability.getCacheNameFor(id));
      } else if (EhcacheRestartability.isSoftLockIdentifier(id)) {
        throw new CacheException("Unexpected soft-lock data for cache " + EhcacheRestartability.getCacheNameFor(id));
      } else {
        // Reads the identifier as two-byte chars, matching EhcacheRestartability.toByteBuffer.
        throw new IllegalStateException("Unexpected identifier : " + id.asCharBuffer().toString());
      }
    } else {
      return stripe;
    }
  }
}
