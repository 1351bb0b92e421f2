/*
 * Stand-in for the cache core's interface of the same name: what the write-behind queues call.
 */
package net.sf.ehcache.writer;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * The application's writer of a cache's changes to its system of record.
 */
public interface CacheWriter {

    void write(Element element) throws CacheException;

    /**
     * Deletes the entry's key (the entry holds the removed element, or null).
     */
    void delete(CacheEntry entry) throws CacheException;
}
