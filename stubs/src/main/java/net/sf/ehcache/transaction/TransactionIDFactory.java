/*
 * Stand-in for the cache core's interface of the same name: what its transaction-id factories do.
 */
package net.sf.ehcache.transaction;

import javax.transaction.xa.Xid;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.transaction.xa.XidTransactionID;

/**
 * Makes transaction ids and keeps the decision taken on each.
 */
public interface TransactionIDFactory {

    TransactionID createTransactionID();

    TransactionID restoreTransactionID(TransactionIDSerializedForm serializedForm);

    /**
     * The id of the cache's part of an XA transaction; an id made before keeps its decision.
     */
    XidTransactionID createXidTransactionID(Xid xid, Ehcache cache);

    XidTransactionID restoreXidTransactionID(XidTransactionIDSerializedForm serializedForm);

    /**
     * True for the id of a transaction begun in an earlier run.
     */
    boolean isExpired(TransactionID transactionID);

    /**
     * Whether the decisions outlive a restart (null when not known).
     */
    Boolean isPersistent();
}
