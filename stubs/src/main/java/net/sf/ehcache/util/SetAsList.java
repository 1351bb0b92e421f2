/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.util;

import java.util.ArrayList;

/**
 * The elements of a set (or any iterable) as a list, taken when created.
 */
public class SetAsList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public SetAsList(Iterable<T> elements) {
        for (T element : elements) {
            add(element);
        }
    }
}
