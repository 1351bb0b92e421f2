/*
 * Stand-in for the cache core's interface of the same name: the methods this library implements.
 */
package net.sf.ehcache.pool;

/**
 * Something holding pooled data that can evict when asked.
 */
public interface PoolParticipant {

    /**
     * @return false when nothing could be evicted
     */
    boolean evict(int count, long size);

    float getApproximateHitRate();

    float getApproximateMissRate();

    long getApproximateCountSize();
}
