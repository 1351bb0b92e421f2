/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where the attribute does not equal the value.
 */
public class NotEqualTo extends AttributeCriteria {

    private final Object value;

    public NotEqualTo(String attributeName, Object value) {
        super(attributeName);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
