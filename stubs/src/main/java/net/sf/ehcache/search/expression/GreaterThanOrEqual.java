/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute is greater than or equal to the value.
 */
public class GreaterThanOrEqual extends ComparableValue {

    public GreaterThanOrEqual(String attributeName, Comparable<?> value) {
        super(attributeName, value);
    }
}
