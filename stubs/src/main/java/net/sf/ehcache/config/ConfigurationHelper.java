/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.config;

import net.sf.ehcache.CacheException;

/**
 * Helpers over configurations.
 */
public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * The declared type of a search attribute, loaded with the given loader; null when it declares none.
     */
    public static Class<?> getSearchAttributeType(SearchAttribute attribute, ClassLoader loader) {
        if (attribute.getType() == null) {
            return null;
        }
        try {
            return Class.forName(attribute.getType(), false, loader);
        } catch (ClassNotFoundException e) {
            throw new CacheException("Unknown type " + attribute.getType() + " of search attribute " + attribute.getName(), e);
        }
    }
}
