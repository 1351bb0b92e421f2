/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.search.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Element;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;

/**
 * Reads an element's dynamic search attributes.
 */
public final class DynamicSearchChecker {

    private DynamicSearchChecker() {
    }

    /**
     * The dynamic attributes of the element, empty without an extractor; one named like a
     * configured attribute is refused.
     */
    public static Map<String, ? extends Object> getSearchAttributes(Element element, Set<String> configuredNames,
                                                                    DynamicAttributesExtractor extractor) {
        Map<String, ? extends Object> attributes = extractor == null ? null : extractor.attributesFor(element);
        if (attributes == null) {
            return Collections.emptyMap();
        }
        for (String name : attributes.keySet()) {
            if (configuredNames.contains(name)) {
                throw new SearchException("The dynamic attribute " + name + " has the name of a configured search attribute");
            }
        }
        return attributes;
    }
}
