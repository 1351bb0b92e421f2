/*
 * Stand-in for the cache core's interface of the same name: the id of a cache's part of an XA transaction.
 */
package net.sf.ehcache.transaction.xa;

import javax.transaction.xa.Xid;

import net.sf.ehcache.transaction.TransactionID;

/**
 * The XA transaction's id and the cache taking part.
 */
public interface XidTransactionID extends TransactionID {

    Xid getXid();

    String getCacheName();
}
