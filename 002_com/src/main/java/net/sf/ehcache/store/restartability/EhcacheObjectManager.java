/*
 * Replays logged puts into the stripe registered under each entry's identifier, and refuses any
 * entry whose identifier has no registered stripe. The refusal uses the prefix tests and name
 * extraction from EhcacheRestartability to name what the identifier belonged to. A failed recovery
 * therefore points at the affected cache, pinning data, write-behind queue or soft locks.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RegisterableObjectManager;

import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;

/**
* <code>ObjectManager</code> extension that ensures that any replayed data
* is associated with an existing stripe.
*/
public class EhcacheObjectManager extends RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> {

    @Override
    public void replayPut(ByteBuffer id, ByteBuffer key, ByteBuffer value, long lsn) {
        ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> stripe = getStripeFor(id);

        // A missing stripe means nothing registered this identifier before replay reached it, and
        // the entry is refused rather than dropped. Prefixes are tried in turn, and an identifier
        // with no known prefix is printed as raw characters in an IllegalStateException.
        if (stripe == null) {
            if(EhcacheRestartability.isPinningIdentifier(id)) {
                throw new CacheException("Unexpected pinning data for cache " + EhcacheRestartability.getCacheNameFor(id));
            } else if(EhcacheRestartability.isCacheIdentifier(id)) {
                throw new CacheException("Unexpected data for cache " + EhcacheRestartability.getCacheNameFor(id) + " (this may be due to a corrupted metadata log)");
            } else if(EhcacheRestartability.isWriteBehindIdentifier(id)) {
                throw new CacheException("Unexpected data for write-behind queue " + EhcacheRestartability.getCacheNameFor(id));
            } else if(EhcacheRestartability.isSoftLockIdentifier(id)) {
                throw new CacheException("Unexpected soft-lock data for cache " + EhcacheRestartability.getCacheNameFor(id));
            } else {
                throw new IllegalStateException("Unexpected identifier : " + id.asCharBuffer().toString());
            }
        }
        stripe.replayPut(key, value, lsn);
    }
}
