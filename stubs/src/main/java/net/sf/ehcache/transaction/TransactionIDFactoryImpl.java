/*
 * Stand-in for the cache core's class of the same name: the factory of a run without restartability.
 */
package net.sf.ehcache.transaction;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the transaction states in memory: none outlives the run, so none is expired.
 */
public class TransactionIDFactoryImpl extends AbstractTransactionIDFactory {

    private final ConcurrentMap<TransactionID, Decision> transactionStates = new ConcurrentHashMap<TransactionID, Decision>();

    @Override
    protected ConcurrentMap<TransactionID, Decision> getTransactionStates() {
        return transactionStates;
    }

    @Override
    public boolean isExpired(TransactionID transactionID) {
        return false;
    }

    @Override
    public Boolean isPersistent() {
        return Boolean.FALSE;
    }
}
