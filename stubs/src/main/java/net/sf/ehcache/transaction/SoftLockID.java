/*
 * Stand-in for the cache core's class of the same name: what a transactional store keeps under a
 * locked key.
 */
package net.sf.ehcache.transaction;

import java.io.Serializable;

import net.sf.ehcache.Element;

/**
 * A transaction's lock of a key, with the element it replaces (null for a key that did not exist);
 * the element it writes is not kept, as nothing here reads it. Ids of the same transaction and key
 * are equal.
 */
public class SoftLockID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TransactionID transactionID;
    private final Object key;
    private final Element oldElement;

    public SoftLockID(TransactionID transactionID, Object key, Element newElement, Element oldElement) {
        this.transactionID = transactionID;
        this.key = key;
        this.oldElement = oldElement;
    }

    public Element getOldElement() {
        return oldElement;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SoftLockID && ((SoftLockID) obj).transactionID.equals(transactionID) && ((SoftLockID) obj).key.equals(key);
    }

    @Override
    public int hashCode() {
        return transactionID.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return "lock of " + key + " by " + transactionID;
    }
}
