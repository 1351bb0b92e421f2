/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute equals the value.
 */
public class EqualTo extends AttributeCriteria {

    private final Object value;

    public EqualTo(String attributeName, Object value) {
        super(attributeName);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
