/*
 * Stand-in for the cache core's class of the same name: the default eviction policy of the heap stores.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * Least recently used first: the element read (or, if never read, created) longest ago.
 */
public class LruPolicy implements Policy {

    @Override
    public boolean compare(Element element1, Element element2) {
        return lastUsed(element2) < lastUsed(element1);
    }

    private static long lastUsed(Element element) {
        return Math.max(element.getCreationTime(), element.getLastAccessTime());
    }
}
