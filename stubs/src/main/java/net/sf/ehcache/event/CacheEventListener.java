/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.event;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Hears of elements leaving a cache by eviction or expiry.
 */
public interface CacheEventListener {

    void notifyElementEvicted(Ehcache cache, Element element);

    void notifyElementExpired(Ehcache cache, Element element);
}
