/*
 * Stand-in for the cache core's class of the same name: a row of one element.
 */
package net.sf.ehcache.search.impl;

import java.util.Map;

import net.sf.ehcache.store.StoreQuery;

/**
 * The row of one matching element: its key and value (either may be null when not asked for).
 * The sort values serve to merge rows of several stores, which a single store does not need.
 */
public class ResultImpl extends BaseResult {

    private final Object key;
    private final Object value;

    public ResultImpl(Object key, Object value, StoreQuery query, Map<String, Object> attributes, Object[] sortAttributes) {
        super(query, attributes);
        this.key = key;
        this.value = value;
    }

    @Override
    protected Object basicGetKey() {
        return key;
    }

    @Override
    protected Object basicGetValue() {
        return value;
    }
}
