/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.pool;

import java.util.Collection;

/**
 * A bounded (or unbounded) amount of bytes shared by the accessors registered with it.
 *
 * @param <T> the participant type of its accessors
 */
public interface Pool<T> {

    /**
     * The bytes used, or -1 when the pool does not count them.
     */
    long getSize();

    /**
     * The bytes allowed, or -1 when unbounded.
     */
    long getMaxSize();

    PoolEvictor<T> getEvictor();

    Collection<PoolAccessor<T>> getPoolAccessors();

    void registerPoolAccessor(PoolAccessor<T> accessor);

    void removePoolAccessor(PoolAccessor<?> accessor);

    /**
     * A new accessor for the participant, registered with this pool.
     */
    PoolAccessor<T> createPoolAccessor(T participant, int maxDepth, boolean abortWhenMaxDepthExceeded);
}
