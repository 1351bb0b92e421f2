/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches where every one of its criteria matches.
 */
public class And implements Criteria {

    private final Criteria[] criterion;

    public And(Criteria... criterion) {
        this.criterion = criterion.clone();
    }

    public Criteria[] getCriterion() {
        return criterion.clone();
    }
}
