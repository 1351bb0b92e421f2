/*
 * Keeps one cache's soft locks in a map that is written to the cache manager's restart store. The
 * constructor builds that map and registers it with the restartability layer. On replay, each
 * recovered lock whose key had no old element is also put in an in-memory map of new-key locks.
 * The whole lock id is encoded as the key, but only the lock's key is stored as the value.
 * Decoding rebuilds a lock through the soft lock factory, bound to this manager.
 */
package net.sf.ehcache.store.restartability;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.ehcache.transaction.AbstractSoftLockManager;
import net.sf.ehcache.transaction.SoftLock;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockID;

import com.symelia.offheapstore.storage.portability.Portability;

/**
 * A restartable SoftLockManager
 */
public class RestartableSoftLockManager extends AbstractSoftLockManager {

  private final ConcurrentMap<SoftLockID, SoftLock> allLocks;
  /**
   * Not persisted; replay refills it for locks on keys that had no old element.
   */
  private final ConcurrentMap<SoftLockID, Boolean> newKeyLocks;

  /**
   * Constructor
   *
   * @param cacheName the cache name
   * @param softLockFactory the soft lock factory
   * @param restartability restartability attached to the CacheManager
   */
  public RestartableSoftLockManager(String cacheName, SoftLockFactory softLockFactory, EhcacheRestartability restartability) {
    super(cacheName, softLockFactory);

    this.allLocks = new RestartableSoftLockMap(cacheName, softLockFactory, restartability);
    this.newKeyLocks = new ConcurrentHashMap<SoftLockID, Boolean>();
  }

  protected ConcurrentMap<SoftLockID, SoftLock> getAllLocks() {
    return allLocks;
  }

  protected ConcurrentMap<SoftLockID, Boolean> getNewKeyLocks() {
    return newKeyLocks;
  }

  /**
   * The RestartableMap backing the soft lock map
   */
  class RestartableSoftLockMap extends EhcacheRestartableMap<SoftLockID, SoftLock, ByteBuffer, ByteBuffer, ByteBuffer> {

    private final SoftLockFactory lockFactory;
    private final Portability<? super Serializable> portability;

    /**
     * Creates a map instance
     *
     * @param cacheName the name of the cache
     * @param lockFactory the lock factory for this map
     * @param restartability the restartability attached to the CacheManager
     */
    RestartableSoftLockMap(String cacheName, SoftLockFactory lockFactory, EhcacheRestartability restartability) {
      super(EhcacheRestartability.getSoftLockIdentifier(cacheName), restartability.getCacheStore());
      this.portability = restartability.getRestartablePortability();
      this.lockFactory = lockFactory;
      // Registering lets replayed entries under this cache's soft-lock identifier find a stripe
      // instead of failing in EhcacheObjectManager.
      restartability.registerRestartableCacheObject(this);
    }

    @Override
    protected void replayPut(SoftLockID key, SoftLock value) {
      super.replayPut(key, value);
      // A null old element marks a lock on a key that did not exist before, so it is tracked in
      // the new-key map too.
      if (key.getOldElement() == null) {
        RestartableSoftLockManager.this.getNewKeyLocks().put(key, Boolean.TRUE);
      }
    }
    @Override
    protected ByteBuffer encodeKey(SoftLockID key) {
      return portability.encode(key);
    }

    @Override
    protected ByteBuffer encodeValue(SoftLock value) {
      return portability.encode((Serializable) value.getKey());
    }

    @Override
    protected SoftLockID decodeKey(ByteBuffer rKey) {
      // duplicate gives the decoder its own position and limit, so the stored buffer is not
      // advanced.
      return (SoftLockID) portability.decode(rKey.duplicate());
    }

    @Override
    protected SoftLock decodeValue(ByteBuffer rValue) {
      return lockFactory.newSoftLock(RestartableSoftLockManager.this, portability.decode(rValue.duplicate()));
    }

    @Override
    protected long keyByteSize(SoftLockID key, ByteBuffer encodedKey) {
      return encodedKey.capacity();
    }

    @Override
    protected long valueByteSize(SoftLock value, ByteBuffer encodedValue) {
      return encodedValue.capacity();
    }
  }
}
