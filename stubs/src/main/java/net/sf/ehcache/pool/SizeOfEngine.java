/*
 * Stand-in for the cache core's interface of the same name: the methods this library implements.
 */
package net.sf.ehcache.pool;

/**
 * Measures the size of mappings.
 */
public interface SizeOfEngine {

    Size sizeOf(Object key, Object value, Object container);
}
