/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute has no value.
 */
public class IsNull extends AttributeCriteria {

    public IsNull(String attributeName) {
        super(attributeName);
    }
}
