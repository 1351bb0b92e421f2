/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * An eviction policy.
 */
public interface Policy {

    /**
     * @return true if element2 should be evicted before element1
     */
    boolean compare(Element element1, Element element2);
}
