/*
 * Part of the stand-in for the cache core's criteria: the base of the comparisons with one value.
 */
package net.sf.ehcache.search.expression;

/**
 * A comparison of the attribute with a value.
 */
public abstract class ComparableValue extends AttributeCriteria {

    private final Comparable<?> value;

    protected ComparableValue(String attributeName, Comparable<?> value) {
        super(attributeName);
        this.value = value;
    }

    public Comparable<?> getComparableValue() {
        return value;
    }
}
