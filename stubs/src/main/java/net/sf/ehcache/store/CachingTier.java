/*
 * Stand-in for the cache core's interface of the same name: the methods this library implements.
 */
package net.sf.ehcache.store;

import java.util.concurrent.Callable;

/**
 * The upper tier of a CacheStore: it holds the recently used part of the authority's elements.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface CachingTier<K, V> {

    /**
     * Whether a put loads the new value into this tier.
     */
    boolean loadOnPut();

    /**
     * The key's value, loaded from source and kept when this tier lacks it.
     */
    V get(K key, Callable<V> source, boolean updateStats);

    V remove(K key);

    void clear();

    /**
     * Empties the tier, telling the listeners of each value as evicted.
     */
    void clearAndNotify();

    void addListener(Listener<K, V> listener);

    int getInMemorySize();

    int getOffHeapSize();

    boolean contains(K key);

    long getInMemorySizeInBytes();

    long getOffHeapSizeInBytes();

    long getOnDiskSizeInBytes();

    void recalculateSize(K key);

    Policy getEvictionPolicy();

    void setEvictionPolicy(Policy policy);

    /**
     * Hears of the values a tier evicts.
     *
     * @param <K> the key type
     * @param <V> the value type
     */
    interface Listener<K, V> {

        void evicted(K key, V value);
    }
}
