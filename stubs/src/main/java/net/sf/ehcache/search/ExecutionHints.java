/*
 * Stand-in for the cache core's class of the same name: the type a query carries to its interpreter.
 */
package net.sf.ehcache.search;

/**
 * How a query would like to be run; an interpreter may ignore it.
 */
public class ExecutionHints {
}
