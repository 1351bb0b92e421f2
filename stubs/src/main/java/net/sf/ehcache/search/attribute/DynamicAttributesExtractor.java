/*
 * Stand-in for the cache core's interface of the same name: what the search layer calls.
 */
package net.sf.ehcache.search.attribute;

import java.util.Map;

import net.sf.ehcache.Element;

/**
 * Gives an element search attributes beyond the configured ones, by name.
 */
public interface DynamicAttributesExtractor {

    Map<String, ? extends Object> attributesFor(Element element);
}
