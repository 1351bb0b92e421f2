/*
 * Stand-in for the cache core's interface of the same name: the method this library implements.
 */
package net.sf.ehcache.util;

/**
 * A source of unique ids.
 */
public interface LongSequence {

    long next();
}
