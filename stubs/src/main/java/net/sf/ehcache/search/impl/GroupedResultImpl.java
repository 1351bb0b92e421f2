/*
 * Stand-in for the cache core's class of the same name: a row of one group.
 */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.store.StoreQuery;

/**
 * The row of one group: the values it is grouped by and its own aggregate values.
 */
public class GroupedResultImpl extends BaseResult {

    private final Map<String, Object> groupByValues;

    public GroupedResultImpl(StoreQuery query, Map<String, Object> attributes, Object[] sortAttributes, List<Object> aggregateResults,
                             Map<String, Object> groupByValues) {
        // The sort values are dropped here, whereas Ehcache keeps them.
        super(query, attributes);
        setAggregateResults(aggregateResults);
        this.groupByValues = Collections.unmodifiableMap(groupByValues);
    }

    public Map<String, Object> getGroupByValues() {
        return groupByValues;
    }
}
