/*
 * Stand-in for the cache core's type of the same name: only what this library calls.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * A store with a caching tier in front of its authority.
 */
public interface FrontEndCacheTier {

    /**
     * Whether the authority may evict the element: not while the caching tier holds it.
     */
    boolean isEvictionCandidate(Element element);
}
