/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where any one of its criteria matches.
 */
public class Or implements Criteria {

    private final Criteria[] criterion;

    public Or(Criteria... criterion) {
        this.criterion = criterion.clone();
    }

    public Criteria[] getCriterion() {
        return criterion.clone();
    }
}
