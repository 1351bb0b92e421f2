/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute is greater than the value.
 */
public class GreaterThan extends ComparableValue {

    public GreaterThan(String attributeName, Comparable<?> value) {
        super(attributeName, value);
    }
}
