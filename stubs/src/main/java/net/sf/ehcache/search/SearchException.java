/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.search;

import net.sf.ehcache.CacheException;

/**
 * A search that cannot be run, or failed.
 */
public class SearchException extends CacheException {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }
}
