/*
 * Part of the stand-in for the cache core's criteria: the base of the criteria on one attribute.
 */
package net.sf.ehcache.search.expression;

/**
 * A criterion on the attribute of the given name.
 */
public abstract class AttributeCriteria implements Criteria {

    private final String attributeName;

    protected AttributeCriteria(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
