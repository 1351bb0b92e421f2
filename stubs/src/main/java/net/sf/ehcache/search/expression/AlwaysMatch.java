/*
 * Stand-in for the cache core's class of the same name: the getters the query interpreters call.
 */
package net.sf.ehcache.search.expression;

/**
 * Matches every element: the criteria of a query that names none.
 */
public class AlwaysMatch implements Criteria {
}
