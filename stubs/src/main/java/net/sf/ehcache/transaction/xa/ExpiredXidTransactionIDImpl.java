/*
 * Stand-in for the cache core's class of the same name: an XA id of an earlier run.
 */
package net.sf.ehcache.transaction.xa;

/**
 * The id of a cache's part of an XA transaction that did not end before the run that began it
 * stopped; it equals that id.
 */
public class ExpiredXidTransactionIDImpl extends XidTransactionIDImpl {

    private static final long serialVersionUID = 1L;

    public ExpiredXidTransactionIDImpl(XidTransactionID id) {
        super(id.getXid(), id.getCacheName());
    }
}
