/*
 * Stand-in for the cache core's class of the same name: the rows of a search.
 */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.List;

import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * The rows of a search, in order.
 */
public class ResultsImpl implements Results {

    private final List<Result> results;

    /**
     * What the rows hold (keys, values, attributes, aggregates) is not kept: nothing asks.
     */
    public ResultsImpl(List<Result> results, boolean hasKeys, boolean hasValues, boolean hasAttributes, boolean hasAggregators) {
        this.results = Collections.unmodifiableList(results);
    }

    @Override
    public List<Result> all() {
        return results;
    }
}
