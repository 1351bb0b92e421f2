/*
 * Stand-in for the cache core's class of the same name: a factory keeping its decisions in a map.
 */
package net.sf.ehcache.transaction;

import java.util.concurrent.ConcurrentMap;

import javax.transaction.xa.Xid;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.transaction.xa.XidTransactionID;
import net.sf.ehcache.transaction.xa.XidTransactionIDImpl;

/**
 * Every id it makes is in doubt until decided; all states go through the subclass's map.
 */
public abstract class AbstractTransactionIDFactory implements TransactionIDFactory {

    /**
     * The state of each known transaction.
     */
    protected abstract ConcurrentMap<TransactionID, Decision> getTransactionStates();

    @Override
    public TransactionID createTransactionID() {
        TransactionID transactionID = new TransactionIDImpl();
        getTransactionStates().put(transactionID, Decision.IN_DOUBT);
        return transactionID;
    }

    @Override
    public XidTransactionID createXidTransactionID(Xid xid, Ehcache cache) {
        XidTransactionID transactionID = new XidTransactionIDImpl(xid, cache.getName());
        getTransactionStates().putIfAbsent(transactionID, Decision.IN_DOUBT);
        return transactionID;
    }

    @Override
    public TransactionID restoreTransactionID(TransactionIDSerializedForm serializedForm) {
        throw new UnsupportedOperationException("These transaction ids are deserialized directly");
    }

    @Override
    public XidTransactionID restoreXidTransactionID(XidTransactionIDSerializedForm serializedForm) {
        throw new UnsupportedOperationException("These transaction ids are deserialized directly");
    }

    public void markForCommit(TransactionID transactionID) {
        getTransactionStates().put(transactionID, Decision.COMMIT);
    }

    public void markForRollback(TransactionID transactionID) {
        getTransactionStates().put(transactionID, Decision.ROLLBACK);
    }

    public void clear(TransactionID transactionID) {
        getTransactionStates().remove(transactionID);
    }
}
