/*
 * Keeps the soft locks of a transactional cache in a map backed by the restart store, so that they
 * can be rebuilt after a restart. The manager gives its two maps to AbstractSoftLockManager
 * through the getters. The inner map stores each lock ID as the key and the lock's key as the
 * value, encoded with the restart store's portability. On decode it builds a new soft lock through
 * the factory, bound to this manager. During replay, any lock whose ID has no old element is also
 * entered in the new-key map, which is held only in memory.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.offheapstore.storage.portability.Portability;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.ehcache.transaction.AbstractSoftLockManager;
import net.sf.ehcache.transaction.SoftLock;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockID;

/**
 * SoftLockManager implementation that keeps its locks in the restartable cache store.
 */
public class RestartableSoftLockManager extends AbstractSoftLockManager {

    private final ConcurrentMap<SoftLockID, SoftLock> allLocks;
    /**
     * A plain in-memory map that is not written to the store; after a restart its entries come
     * only from replayPut.
     */
    private final ConcurrentMap<SoftLockID, Boolean> newKeyLocks;

    /**
     * Constructor
     *
     * @param cacheName the backing cache
     * @param lockFactory the lock factory
     * @param restartability the restartability providing the restart store
     */
    public RestartableSoftLockManager(String cacheName, SoftLockFactory lockFactory, EhcacheRestartability restartability) {
        super(cacheName, lockFactory);
        this.allLocks = new RestartableSoftLockMap(cacheName, lockFactory, restartability);
        this.newKeyLocks = new ConcurrentHashMap<SoftLockID, Boolean>();
    }

    @Override
    protected ConcurrentMap<SoftLockID, SoftLock> getAllLocks() {
        return allLocks;
    }

    @Override
    protected ConcurrentMap<SoftLockID, Boolean> getNewKeyLocks() {
        return newKeyLocks;
    }
    
    class RestartableSoftLockMap extends EhcacheRestartableMap<SoftLockID, SoftLock, ByteBuffer, ByteBuffer, ByteBuffer> {

        private final SoftLockFactory lockFactory;
        private final Portability<? super Serializable> portability;

        RestartableSoftLockMap(String cacheName, SoftLockFactory lockFactory, EhcacheRestartability restartability) {
            // The store identifier is derived from the cache name, so each cache's locks are
            // recorded under their own identifier.
            super(EhcacheRestartability.getSoftLockIdentifier(cacheName), restartability.getCacheStore());
            this.portability = restartability.getRestartablePortability();
            this.lockFactory = lockFactory;
            // Registers this map with the restartability so that the restart store knows about it.
            restartability.registerRestartableCacheObject(this);
        }

        @Override
        protected void replayPut(SoftLockID key, SoftLock value) {
            super.replayPut(key, value);
            // An ID with no old element means the key had no value before the transaction, so the
            // lock is also flagged as a new-key lock, as it was before the restart.
            if (key.getOldElement() == null) {
                getNewKeyLocks().put(key, Boolean.TRUE);
            }
        }

        @Override
        protected ByteBuffer encodeKey(SoftLockID key) {
            return portability.encode(key);
        }

        @Override
        protected ByteBuffer encodeValue(SoftLock value) {
            // Only the locked key is persisted and not the lock object; decodeValue rebuilds a
            // lock around that key.
            return portability.encode((Serializable) value.getKey());
        }

        @Override
        protected SoftLockID decodeKey(ByteBuffer rKey) {
            // Decodes from a duplicate so that the stored buffer's position is not moved by
            // reading.
            return (SoftLockID) portability.decode(rKey.duplicate());
        }

        @Override
        protected SoftLock decodeValue(ByteBuffer rValue) {
            return lockFactory.newSoftLock(RestartableSoftLockManager.this, portability.decode(rValue.duplicate()));
        }

        @Override
        protected long keyByteSize(SoftLockID key, ByteBuffer encodedKey) {
            // The size counted for the store is the encoded buffer's capacity, not the size of the
            // object on the heap.
            return encodedKey.capacity();
        }

        @Override
        protected long valueByteSize(SoftLock value, ByteBuffer encodedValue) {
            return encodedValue.capacity();
        }
    }
}
