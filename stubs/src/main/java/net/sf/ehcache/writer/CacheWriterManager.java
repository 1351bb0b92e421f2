/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.writer;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Element;

/**
 * Passes a store's puts and removals on to the cache's writer.
 */
public interface CacheWriterManager {

    void put(Element element);

    void remove(CacheEntry entry);
}
