/*
 * Stand-in for the cache core's interface of the same name: only what this library calls.
 */
package net.sf.ehcache.config;

/**
 * Hears of changes to a cache's configuration.
 */
public interface CacheConfigurationListener {

    /**
     * Only this method is declared here; Ehcache's interface also declares others, such as
     * timeToLiveChanged.
     */
    void maxEntriesLocalHeapChanged(long oldValue, long newValue);
}
