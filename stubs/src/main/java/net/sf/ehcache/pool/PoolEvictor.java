/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.pool;

import java.util.Collection;

/**
 * Frees room in a pool by evicting from its participants.
 *
 * @param <T> the participant type
 */
public interface PoolEvictor<T> {

    /**
     * @return false when the bytes could not be freed
     */
    boolean freeSpace(Collection<PoolAccessor<T>> from, long bytes);
}
