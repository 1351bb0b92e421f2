/*
 * Stand-in for the cache core's interface of the same name: what a cache asks of its write-behind.
 */
package net.sf.ehcache.writer.writebehind;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Queues a cache's writes and deletes and hands them to its writer later, in order.
 */
public interface WriteBehind {

    /**
     * Starts handing the queued operations to the writer.
     */
    void start(CacheWriter writer) throws CacheException;

    void write(Element element);

    void delete(CacheEntry entry);

    /**
     * Stops handing on operations; those not yet written stay queued.
     */
    void stop();

    long getQueueSize();
}
