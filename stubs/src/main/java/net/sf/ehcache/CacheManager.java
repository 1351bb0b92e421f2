/*
 * Stand-in for the cache core's cache manager: keeps its configuration, its caches, its disk path
 * and its listeners.
 */
package net.sf.ehcache;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.event.CacheManagerEventListener;
import net.sf.ehcache.event.CacheManagerEventListenerRegistry;
import net.sf.ehcache.terracotta.TerracottaClient;

/**
 * A cache manager. It creates the caches its configuration names; caches added later join the
 * configuration, and removed ones leave it. With a cluster client section it connects to the
 * cluster, which keeps its caches of distributed persistence.
 */
public class CacheManager {

    private final Configuration configuration;
    private final CacheManagerEventListenerRegistry cacheManagerEventListenerRegistry = new CacheManagerEventListenerRegistry();
    private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();
    private final DiskStorePathManager diskStorePathManager;
    private final TerracottaClient terracottaClient;
    private volatile Status status = Status.STATUS_ALIVE;

    public CacheManager(Configuration configuration) {
        this.configuration = configuration;
        this.diskStorePathManager = new DiskStorePathManager(configuration.getDiskStorePath());
        this.terracottaClient = configuration.getTerracottaConfiguration() == null ? null
                : new TerracottaClient(configuration.getTerracottaConfiguration(), configuration.getClassLoader());
        for (CacheConfiguration cacheConfiguration : new ArrayList<CacheConfiguration>(configuration.getCacheConfigurations().values())) {
            addCache(new Cache(cacheConfiguration));
        }
    }

    public static CacheManager create(Configuration configuration) {
        return new CacheManager(configuration);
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

    public DiskStorePathManager getDiskStorePathManager() {
        return diskStorePathManager;
    }

    public void addCache(Cache cache) {
        if (status != Status.STATUS_ALIVE) {
            throw new IllegalStateException("The cache manager " + getName() + " is shut down");
        }
        String name = cache.getName();
        if (caches.putIfAbsent(name, cache) != null) {
            throw new CacheException("The cache " + name + " already exists");
        }
        cache.setCacheManager(this);
        configuration.getCacheConfigurations().put(name, cache.getCacheConfiguration());
        PersistenceConfiguration persistence = cache.getCacheConfiguration().getPersistenceConfiguration();
        if (terracottaClient != null && persistence != null && persistence.getStrategy() == PersistenceConfiguration.Strategy.DISTRIBUTED) {
            terracottaClient.getClusteredInstanceFactory().registerCache(getName(), name);
        }
        for (CacheManagerEventListener listener : cacheManagerEventListenerRegistry.getRegisteredListeners()) {
            listener.notifyCacheAdded(name);
        }
    }

    public Ehcache getEhcache(String name) {
        return caches.get(name);
    }

    public void removeCache(String name) {
        Cache cache = caches.remove(name);
        if (cache != null) {
            cache.dispose();
            configuration.getCacheConfigurations().remove(name);
            for (CacheManagerEventListener listener : cacheManagerEventListenerRegistry.getRegisteredListeners()) {
                listener.notifyCacheRemoved(name);
            }
        }
    }

    /**
     * Disposes the caches, tells the listeners, releases the disk path and leaves the cluster; later
     * calls do nothing.
     */
    public synchronized void shutdown() {
        if (status != Status.STATUS_ALIVE) {
            return;
        }
        status = Status.STATUS_SHUTDOWN;
        for (Cache cache : caches.values()) {
            cache.dispose();
        }
        caches.clear();
        for (CacheManagerEventListener listener : cacheManagerEventListenerRegistry.getRegisteredListeners()) {
            listener.dispose();
        }
        diskStorePathManager.releaseLock();
        if (terracottaClient != null) {
            terracottaClient.shutdown();
        }
    }
}
