/*
 * Stand-in for the cache core's interface of the same name: what a reader of search results needs.
 */
package net.sf.ehcache.search;

import java.util.List;

/**
 * The rows of a search.
 */
public interface Results {

    List<Result> all();
}
