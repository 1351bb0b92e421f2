/*
 * Stand-in for the cache core's class of the same name: the row of a query that only aggregates.
 */
package net.sf.ehcache.search.impl;

import java.util.Collections;

import net.sf.ehcache.store.StoreQuery;

/**
 * A row holding only the aggregate values over all matching elements.
 */
public class AggregateOnlyResult extends BaseResult {

    public AggregateOnlyResult(StoreQuery query) {
        super(query, Collections.<String, Object>emptyMap());
    }
}
