/*
 * Stand-in for the cache core's interface of the same name: what a reader of search results needs.
 */
package net.sf.ehcache.search;

import java.util.List;

/**
 * The rows of a search, and what its query asked them to hold.
 */
public interface Results {

    List<Result> all();

    int size();

    boolean hasKeys();

    boolean hasValues();

    boolean hasAttributes();

    boolean hasAggregators();
}
