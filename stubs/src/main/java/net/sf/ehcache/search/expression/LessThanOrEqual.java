/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute is less than or equal to the value.
 */
public class LessThanOrEqual extends ComparableValue {

    public LessThanOrEqual(String attributeName, Comparable<?> value) {
        super(attributeName, value);
    }
}
