/*
 * Stand-in for the cache core's aggregators: one aggregate function a query asks for.
 */
package net.sf.ehcache.search.aggregator;

import net.sf.ehcache.search.Attribute;

/**
 * An aggregate over the matching elements: their count, or the maximum, minimum, sum or average of
 * an attribute.
 */
public class Aggregator {

    /**
     * The aggregate functions.
     */
    public enum Function { COUNT, MAX, MIN, SUM, AVERAGE }

    private final Function function;
    private final Attribute attribute;

    /**
     * @param attribute the attribute aggregated, null for COUNT
     */
    public Aggregator(Function function, Attribute attribute) {
        this.function = function;
        this.attribute = attribute;
    }

    public Function getFunction() {
        return function;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
