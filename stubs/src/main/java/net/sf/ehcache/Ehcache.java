/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;

/**
 * A cache as stores and factories see it.
 */
public interface Ehcache {

    String getName();

    CacheConfiguration getCacheConfiguration();

    CacheManager getCacheManager();

    RegisteredEventListeners getCacheEventNotificationService();
}
