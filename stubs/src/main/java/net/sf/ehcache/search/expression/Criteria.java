/*
 * Stand-in for the cache core's interface of the same name: the type of every criterion node.
 */
package net.sf.ehcache.search.expression;

/**
 * A node of a query's criteria tree.
 */
public interface Criteria {
}
