/*
 * Stand-in for the cache core's interface of the same name: here only the type the store
 * constructors take; its search methods come with the search part.
 */
package net.sf.ehcache.search.impl;

/**
 * Indexes and searches a cache manager's searchable caches.
 */
public interface SearchManager {
}
