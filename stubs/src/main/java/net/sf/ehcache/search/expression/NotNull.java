/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute has a value.
 */
public class NotNull extends AttributeCriteria {

    public NotNull(String attributeName) {
        super(attributeName);
    }
}
