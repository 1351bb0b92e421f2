/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache;

/**
 * A key with the element stored under it (null when there was none).
 */
public class CacheEntry {

    private final Object key;
    private final Element element;

    public CacheEntry(Object key, Element element) {
        this.key = key;
        this.element = element;
    }

    public Object getKey() {
        return key;
    }

    public Element getElement() {
        return element;
    }
}
