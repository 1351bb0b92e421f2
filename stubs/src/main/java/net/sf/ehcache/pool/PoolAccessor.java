/*
 * Stand-in for the cache core's interface of the same name: the methods this library implements.
 */
package net.sf.ehcache.pool;

/**
 * One participant's handle on a pool: it accounts the participant's sizes in the pool.
 *
 * @param <T> the participant type
 */
public interface PoolAccessor<T> {

    /**
     * Accounts a new mapping.
     *
     * @return its size, or a negative number when the pool refused it
     */
    long add(Object key, Object value, Object container, boolean force);

    boolean canAddWithoutEvicting(Object key, Object value, Object container);

    /**
     * Releases size.
     */
    long delete(long size);

    /**
     * Accounts a mapping again whose size was currentSize.
     *
     * @return the change of size, or Long.MAX_VALUE when the pool refused the growth
     */
    long replace(long currentSize, Object key, Object value, Object container, boolean force);

    /**
     * The size accounted by this accessor, or -1 when it does not count.
     */
    long getSize();

    void unlink();

    void clear();

    T getParticipant();

    void setMaxSize(long newValue);

    boolean hasAbortedSizeOf();

    long getPoolOccupancy();

    long getPoolSize();
}
