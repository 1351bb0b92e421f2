/*
 * Stand-in for the cache core's class of the same name: one search result row.
 */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.store.StoreQuery;

/**
 * A row holding the attributes found for it and the aggregate values. Its key and value can be
 * read only when the query asked for them.
 */
public abstract class BaseResult implements Result {

    private final StoreQuery query;
    private final Map<String, Object> attributes;
    private volatile List<Object> aggregateResults = Collections.emptyList();

    protected BaseResult(StoreQuery query, Map<String, Object> attributes) {
        this.query = query;
        this.attributes = attributes;
    }

    public void setAggregateResults(List<Object> aggregateResults) {
        this.aggregateResults = Collections.unmodifiableList(aggregateResults);
    }

    @Override
    public List<Object> getAggregatorResults() {
        return aggregateResults;
    }

    @Override
    public Object getKey() {
        if (!query.requestsKeys()) {
            throw new SearchException("The query did not ask for keys");
        }
        return basicGetKey();
    }

    @Override
    public Object getValue() {
        if (!query.requestsValues()) {
            throw new SearchException("The query did not ask for values");
        }
        return basicGetValue();
    }

    @Override
    public Object getAttribute(Attribute attribute) {
        // An attribute the query did not request gives null here, whereas Ehcache throws a
        // SearchException.
        return attributes.get(attribute.getAttributeName());
    }

    /**
     * The row's key; none here.
     */
    protected Object basicGetKey() {
        return null;
    }

    /**
     * The row's value; none here.
     */
    protected Object basicGetValue() {
        return null;
    }
}
