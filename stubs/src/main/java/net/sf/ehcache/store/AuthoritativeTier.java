/*
 * Stand-in for the cache core's interface of the same name: the methods this library's stores
 * implement.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * The lower tier of a CacheStore: it holds every element. Elements the caching tier holds are
 * faulted: kept by the authority until flushed back.
 */
public interface AuthoritativeTier extends Store {

    /**
     * Reads an element for the caching tier and marks it faulted.
     */
    Element fault(Object key, boolean updateStats);

    /**
     * Stores an element that the caching tier holds too, marked faulted.
     */
    boolean putFaulted(Element element);

    /**
     * Takes back an element the caching tier let go.
     */
    void flush(Element element);

    boolean isFaulted(Object key);
}
