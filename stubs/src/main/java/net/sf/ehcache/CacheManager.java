/*
 * Stand-in for the cache core's cache manager: keeps its configuration and its listeners.
 */
package net.sf.ehcache;

import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.event.CacheManagerEventListenerRegistry;

/**
 * A cache manager.
 */
public class CacheManager {

    private final Configuration configuration;
    private final CacheManagerEventListenerRegistry cacheManagerEventListenerRegistry = new CacheManagerEventListenerRegistry();

    public CacheManager(Configuration configuration) {
        this.configuration = configuration;
    }

    public String getName() {
        return configuration.getName();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public CacheManagerEventListenerRegistry getCacheManagerEventListenerRegistry() {
        return cacheManagerEventListenerRegistry;
    }
}
