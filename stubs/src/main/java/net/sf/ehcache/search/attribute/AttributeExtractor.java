/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.search.attribute;

import net.sf.ehcache.Element;

/**
 * Reads one search attribute from an element.
 */
public interface AttributeExtractor {

    /**
     * The attribute's value, or null when the element has none.
     */
    Object attributeFor(Element element, String attributeName);
}
