/*
 * Stand-in for the cache core's class of the same name: the id of a transaction of an earlier run.
 */
package net.sf.ehcache.transaction;

/**
 * The id of a transaction that did not end before the run that began it stopped; it equals that id.
 */
public class ExpiredTransactionIDImpl extends TransactionIDImpl {

    private static final long serialVersionUID = 1L;

    public ExpiredTransactionIDImpl(TransactionIDImpl id) {
        super(id);
    }
}
