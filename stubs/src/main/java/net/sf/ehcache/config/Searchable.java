/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache's search section: its search attributes by name.
 */
public class Searchable {

    private final Map<String, SearchAttribute> searchAttributes = new LinkedHashMap<String, SearchAttribute>();

    public Searchable searchAttribute(SearchAttribute searchAttribute) {
        // A repeated name replaces the earlier attribute here; Ehcache throws
        // InvalidConfigurationException instead.
        searchAttributes.put(searchAttribute.getName(), searchAttribute);
        return this;
    }

    public Map<String, SearchAttribute> getSearchAttributes() {
        return Collections.unmodifiableMap(searchAttributes);
    }
}
