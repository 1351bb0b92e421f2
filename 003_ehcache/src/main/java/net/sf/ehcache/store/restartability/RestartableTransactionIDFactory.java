/*
 * Hands out transaction IDs and records each new one as IN_DOUBT in a map that is written through
 * the restartability cache store, so transaction states can be rebuilt after a restart. The nested
 * map encodes and decodes keys and values with the restartability's portability, and registers
 * itself with the restartability instance when it is built. When stored entries are replayed, each
 * key is wrapped in an expired ID type, and isExpired reports true for exactly those wrapper
 * types. Restoring IDs from serialized forms is not supported and throws.
 */
package net.sf.ehcache.store.restartability;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentMap;

import javax.transaction.xa.Xid;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.transaction.AbstractTransactionIDFactory;
import net.sf.ehcache.transaction.Decision;
import net.sf.ehcache.transaction.ExpiredTransactionIDImpl;
import net.sf.ehcache.transaction.TransactionID;
import net.sf.ehcache.transaction.TransactionIDImpl;
import net.sf.ehcache.transaction.TransactionIDSerializedForm;
import net.sf.ehcache.transaction.XidTransactionIDSerializedForm;
import net.sf.ehcache.transaction.xa.ExpiredXidTransactionIDImpl;
import net.sf.ehcache.transaction.xa.XidTransactionID;
import net.sf.ehcache.transaction.xa.XidTransactionIDImpl;

import com.symelia.offheapstore.storage.portability.Portability;

/**
 * Implementation of the transaction ID factory that is used to create and
 * manage transaction IDs.
 * <p>
 * 
 * A transaction factory is bound to a specific restartability store instance
 *
 */
public class RestartableTransactionIDFactory extends AbstractTransactionIDFactory {
  /**
   * States of the IDs handed out by this factory; every put here goes through the restartable map,
   * so it is kept in the cache store.
   */
  private final ConcurrentMap<TransactionID, Decision> transactionStates;

  /**
   * Creates a transaction ID factory whose transaction states are kept in a restartable map.
   */
  public RestartableTransactionIDFactory(EhcacheRestartability restartability) {
    this.transactionStates = new RestartableTransactionMap(restartability);
  }

  @Override
  public TransactionID createTransactionID() {
    TransactionID transactionId;
    // Generates new IDs until putIfAbsent returns null, meaning this ID had no entry and is now
    // mapped to IN_DOUBT; without the retry, an ID equal to an existing entry would be returned
    // with that entry's state.
    do {
      transactionId = new TransactionIDImpl();
    } while (getTransactionStates().putIfAbsent(transactionId, Decision.IN_DOUBT) != null);
    return transactionId;
  }

  @Override
  public TransactionID restoreTransactionID(TransactionIDSerializedForm serializedForm) {
    throw new UnsupportedOperationException("unclustered transaction IDs are directly deserializable!");
  }

  @Override
  public XidTransactionID createXidTransactionID(Xid xid, Ehcache cache) {
    XidTransactionID transactionId = new XidTransactionIDImpl(xid, cache.getName());
    // No retry here: if an equal XID-based ID is already present, its recorded decision is kept
    // and the new instance is still returned.
    getTransactionStates().putIfAbsent(transactionId, Decision.IN_DOUBT);
    return transactionId;
  }

  @Override
  public XidTransactionID restoreXidTransactionID(XidTransactionIDSerializedForm serializedForm) {
    throw new UnsupportedOperationException("unclustered transaction IDs are directly deserializable!");
  }

  protected ConcurrentMap<TransactionID, Decision> getTransactionStates() {
    return this.transactionStates;
  }

  @Override
  public Boolean isPersistent() {
    return Boolean.TRUE;
  }

  @Override
  public boolean isExpired(TransactionID transactionID) {
    // Only IDs rebuilt by replayPut are of these types, so IDs created by this factory in the
    // current run are never reported expired.
    return transactionID instanceof ExpiredTransactionIDImpl || transactionID instanceof ExpiredXidTransactionIDImpl;
  }

  /**
   * A ConcurrentMap of transaction states that can be replayed from the restart store
   */
  static class RestartableTransactionMap extends EhcacheRestartableMap<TransactionID, Decision, ByteBuffer, ByteBuffer, ByteBuffer> {
    private final Portability<? super Serializable> portability;

    /**
     * Construct the restartable transaction map for the given restartability instance
     * @param restartability restartability instance
     */
    RestartableTransactionMap(EhcacheRestartability restartability) {
      // All transaction states share one fixed identifier in the cache store; registering the map
      // with the restartability instance ties it to that store's restart handling.
      super(EhcacheRestartability.getTransactionsIdentifier(), restartability.getCacheStore());
      this.portability = restartability.getRestartablePortability();
      restartability.registerRestartableCacheObject(this);
    }

    @Override
    protected ByteBuffer encodeKey(TransactionID key) {
      return this.portability.encode(key);
    }

    @Override
    protected ByteBuffer encodeValue(Decision value) {
      return this.portability.encode(value);
    }

    @Override
    protected TransactionID decodeKey(ByteBuffer rKey) {
      // duplicate() gives decoding its own position, so reading does not move the position of the
      // stored buffer.
      return (TransactionID) this.portability.decode(rKey.duplicate());
    }

    @Override
    protected Decision decodeValue(ByteBuffer rValue) {
      return (Decision) this.portability.decode(rValue.duplicate());
    }

    @Override
    protected void replayPut(TransactionID key, Decision value) {
      // XID-based keys keep their XID data inside the expired wrapper; any other replayed key must
      // be a TransactionIDImpl for the cast below.
      if (key instanceof XidTransactionID) {
        // replayed transaction IDs are restored as expired IDs
        super.replayPut(new ExpiredXidTransactionIDImpl((XidTransactionID) key), value);
      } else {
        super.replayPut(new ExpiredTransactionIDImpl((TransactionIDImpl) key), value);
      }
    }

    @Override
    protected long keyByteSize(TransactionID key, ByteBuffer encodedKey) {
      // Size is the buffer's full capacity, not its remaining bytes.
      return encodedKey.capacity();
    }

    @Override
    protected long valueByteSize(Decision value, ByteBuffer encodedValue) {
      return encodedValue.capacity();
    }
  }
}
