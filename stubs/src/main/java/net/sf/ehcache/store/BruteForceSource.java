/*
 * Stand-in for the cache core's brute-force search source: the elements a heap search walks.
 */
package net.sf.ehcache.store;

/**
 * What a heap search would walk; the heap stores of this stand-in cannot be searched.
 */
public interface BruteForceSource {
}
