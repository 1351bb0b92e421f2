/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * Decides whether two elements hold equal values.
 */
public interface ElementValueComparator {

    boolean equals(Element e1, Element e2);
}
