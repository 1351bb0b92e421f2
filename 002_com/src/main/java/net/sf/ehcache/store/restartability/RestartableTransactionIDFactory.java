/*
 * Creates transaction IDs and keeps each one's decision in a map backed by the restart store, so
 * that decisions survive a restart. Both create methods register the new ID as IN_DOUBT.
 * AbstractTransactionIDFactory then reads and updates decisions through getTransactionStates. On
 * replay, each recorded ID is re-added in its expired form, and the bytes it was stored under are
 * remembered for later writes. isExpired recognizes those expired forms. Restoring from serialized
 * forms throws, because these IDs are deserialized directly.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.offheapstore.storage.portability.Portability;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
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

/**
 * TransactionIDFactory implementation whose transaction states are kept in the restartable cache store.
 * Transaction IDs replayed on restart are marked as expired.
 * @see TransactionIDImpl
 */
public class RestartableTransactionIDFactory extends AbstractTransactionIDFactory {

    private final ConcurrentMap<TransactionID, Decision> transactionStates;

    /**
     * Constructor
     */
    public RestartableTransactionIDFactory(EhcacheRestartability restartability) {
        transactionStates = new RestartableTransactionMap(restartability);
    }

    @Override
    public TransactionID createTransactionID() {
        TransactionID transactionID;
        // Retries with a fresh ID until putIfAbsent finds no entry, so the returned ID was not
        // already present in the map.
        do {
            transactionID = new TransactionIDImpl();
        } while (getTransactionStates().putIfAbsent(transactionID, Decision.IN_DOUBT) != null);
        return transactionID;
    }

    @Override
    public TransactionID restoreTransactionID(TransactionIDSerializedForm transactionIDSerializedForm) {
        throw new UnsupportedOperationException("unclustered transaction IDs are directly deserializable!");
    }

    @Override
    public XidTransactionID createXidTransactionID(Xid xid, Ehcache cache) {
        XidTransactionID xidTransactionID = new XidTransactionIDImpl(xid, cache.getName());
        // putIfAbsent keeps any existing decision for an equal ID. The new object is returned in
        // either case.
        getTransactionStates().putIfAbsent(xidTransactionID, Decision.IN_DOUBT);
        return xidTransactionID;
    }

    @Override
    public XidTransactionID restoreXidTransactionID(XidTransactionIDSerializedForm xidTransactionIDSerializedForm) {
        throw new UnsupportedOperationException("unclustered transaction IDs are directly deserializable!");
    }

    @Override
    protected ConcurrentMap<TransactionID, Decision> getTransactionStates() {
        return transactionStates;
    }

    @Override
    public Boolean isPersistent() {
        return Boolean.TRUE;
    }

    @Override
    public boolean isExpired(TransactionID transactionID) {
        // Both types are produced only by replayPut, so this is true exactly for IDs restored from
        // the store.
        return transactionID instanceof ExpiredTransactionIDImpl || transactionID instanceof ExpiredXidTransactionIDImpl;
    }

    static class RestartableTransactionMap extends EhcacheRestartableMap<TransactionID, Decision, ByteBuffer, ByteBuffer, ByteBuffer> {
        private final Portability<? super Serializable> portability;
        /**
         * In memory only; it is filled during replay and is consulted by encodeKey on each write.
         */
        private final ConcurrentMap<TransactionID, ByteBuffer> recoveredKeys = new ConcurrentHashMap<TransactionID, ByteBuffer>();

        RestartableTransactionMap(EhcacheRestartability restartability) {
            // Uses one identifier for all transactions of the store, not one per cache.
            super(EhcacheRestartability.getTransactionsIdentifier(), restartability.getCacheStore());
            this.portability = restartability.getRestartablePortability();
            restartability.registerRestartableCacheObject(this);
        }

        @Override
        protected ByteBuffer encodeKey(TransactionID key) {
            // A recovered ID is written under the key it was recovered from, as its expired form
            // encodes differently, so that a later decision or removal replaces that record.
            ByteBuffer recovered = recoveredKeys.get(key);
            return recovered == null ? portability.encode(key) : recovered.duplicate();
        }

        @Override
        protected ByteBuffer encodeValue(Decision value) {
            return portability.encode(value);
        }

        @Override
        protected TransactionID decodeKey(ByteBuffer rKey) {
            return (TransactionID) portability.decode(rKey.duplicate());
        }

        @Override
        protected Decision decodeValue(ByteBuffer rValue) {
            return (Decision) portability.decode(rValue.duplicate());
        }

        @Override
        protected void replayPut(TransactionID key, Decision value) {
            // Remembers the encoding of the ID as it was read, before the ID is replaced by its
            // expired form.
            recoveredKeys.put(key, portability.encode(key));
            // Xid IDs get the Xid expired wrapper. Any other ID is cast to TransactionIDImpl, so a
            // different TransactionID type would throw ClassCastException here.
            if (key instanceof XidTransactionID) {
                super.replayPut(new ExpiredXidTransactionIDImpl((XidTransactionID) key), value);
            } else {
                super.replayPut(new ExpiredTransactionIDImpl((TransactionIDImpl) key), value);
            }
        }

        @Override
        protected long keyByteSize(TransactionID key, ByteBuffer encodedKey) {
            return encodedKey.capacity();
        }

        @Override
        protected long valueByteSize(Decision value, ByteBuffer encodedValue) {
            return encodedValue.capacity();
        }
    }
}
