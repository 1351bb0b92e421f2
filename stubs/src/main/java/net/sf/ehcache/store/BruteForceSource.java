/*
 * Stand-in for the cache core's brute-force search source: the elements a heap search walks.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * The elements of a store, for searching them one by one.
 */
public interface BruteForceSource {

    Iterable<Element> elements();
}
