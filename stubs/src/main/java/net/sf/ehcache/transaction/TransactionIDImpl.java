/*
 * Stand-in for the cache core's class of the same name: the id of a local transaction.
 */
package net.sf.ehcache.transaction;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new id from the time of its making and a counter of this run.
 */
public class TransactionIDImpl implements TransactionID {

    private static final long serialVersionUID = 1L;
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final long creationTime;
    private final int id;

    public TransactionIDImpl() {
        this.creationTime = System.currentTimeMillis();
        this.id = COUNTER.incrementAndGet();
    }

    /**
     * The same id as the given one.
     */
    protected TransactionIDImpl(TransactionIDImpl other) {
        this.creationTime = other.creationTime;
        this.id = other.id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TransactionIDImpl && ((TransactionIDImpl) obj).creationTime == creationTime && ((TransactionIDImpl) obj).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (creationTime ^ (creationTime >>> 32)) * 31 + id;
    }

    @Override
    public String toString() {
        return creationTime + ":" + id;
    }
}
