/*
 * Stand-in for the cache core's interface of the same name: what a reader of a search result needs.
 */
package net.sf.ehcache.search;

import java.util.List;

/**
 * One row of a search: its key, value and attributes as the query asked, and the aggregate values.
 */
public interface Result {

    Object getKey();

    /**
     * The value, or null when the element has since been removed or replaced.
     */
    Object getValue();

    /**
     * The attribute's value in this row, or null when the row does not hold it.
     */
    Object getAttribute(Attribute attribute);

    List<Object> getAggregatorResults();
}
