/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Matches where the attribute equals one of the values.
 */
public class InCollection extends AttributeCriteria {

    private final Collection<?> values;

    public InCollection(String attributeName, Collection<?> values) {
        super(attributeName);
        this.values = new ArrayList<Object>(values);
    }

    public Collection<?> values() {
        return values;
    }
}
