/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute lies between the two bounds, each included or not.
 */
public class Between extends AttributeCriteria {

    private final Comparable<?> min;
    private final Comparable<?> max;
    private final boolean minInclusive;
    private final boolean maxInclusive;

    public Between(String attributeName, Comparable<?> min, Comparable<?> max, boolean minInclusive, boolean maxInclusive) {
        super(attributeName);
        this.min = min;
        this.max = max;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public Comparable<?> getMin() {
        return min;
    }

    public Comparable<?> getMax() {
        return max;
    }

    public boolean isMinInclusive() {
        return minInclusive;
    }

    public boolean isMaxInclusive() {
        return maxInclusive;
    }
}
