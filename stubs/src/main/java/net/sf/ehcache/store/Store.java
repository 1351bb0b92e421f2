/*
 * Stand-in for the cache core's interface of the same name: the methods this library's stores
 * implement.
 */
package net.sf.ehcache.store;

import java.io.IOException;
import java.util.List;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Where a cache keeps its elements.
 */
public interface Store {

    /**
     * @return true if the key was new
     */
    boolean put(Element element) throws CacheException;

    boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException;

    Element get(Object key);

    /**
     * Reads without counting the read in statistics.
     */
    Element getQuiet(Object key);

    List<?> getKeys();

    Element remove(Object key);

    Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException;

    void removeAll() throws CacheException;

    /**
     * @return the element already stored under the key, or null if this one was stored
     */
    Element putIfAbsent(Element element) throws NullPointerException;

    /**
     * Removes the key's element if the comparator finds it equal to the given one.
     *
     * @return the removed element, or null
     */
    Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException;

    boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException;

    /**
     * Replaces the key's element if there is one.
     *
     * @return the replaced element, or null
     */
    Element replace(Element element) throws NullPointerException;

    void dispose();

    int getSize();

    int getInMemorySize();

    int getOffHeapSize();

    int getOnDiskSize();

    int getTerracottaClusteredSize();

    long getInMemorySizeInBytes();

    long getOffHeapSizeInBytes();

    long getOnDiskSizeInBytes();

    Status getStatus();

    boolean containsKey(Object key);

    boolean containsKeyOnDisk(Object key);

    boolean containsKeyOffHeap(Object key);

    boolean containsKeyInMemory(Object key);

    void expireElements();

    void flush() throws IOException;

    boolean bufferFull();

    Policy getInMemoryEvictionPolicy();

    void setInMemoryEvictionPolicy(Policy policy);

    /**
     * The store's per-key lock provider (a CacheLockProvider).
     */
    Object getInternalContext();

    Object getMBean();

    /**
     * Runs the search on the store's elements.
     */
    Results executeQuery(StoreQuery query) throws SearchException;
}
