/*
 * Stand-in for the cache core's class of the same name: the rows of a search.
 */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.List;

import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * The rows of a search, in order, and what they hold.
 */
public class ResultsImpl implements Results {

    private final List<Result> results;
    private final boolean hasKeys;
    private final boolean hasValues;
    private final boolean hasAttributes;
    private final boolean hasAggregators;

    public ResultsImpl(List<Result> results, boolean hasKeys, boolean hasValues, boolean hasAttributes, boolean hasAggregators) {
        this.results = Collections.unmodifiableList(results);
        this.hasKeys = hasKeys;
        this.hasValues = hasValues;
        this.hasAttributes = hasAttributes;
        this.hasAggregators = hasAggregators;
    }

    @Override
    public List<Result> all() {
        return results;
    }

    @Override
    public int size() {
        return results.size();
    }

    @Override
    public boolean hasKeys() {
        return hasKeys;
    }

    @Override
    public boolean hasValues() {
        return hasValues;
    }

    @Override
    public boolean hasAttributes() {
        return hasAttributes;
    }

    @Override
    public boolean hasAggregators() {
        return hasAggregators;
    }
}
