/*
 * Stand-in for the cache core's class of the same name: holds the manager settings this library reads.
 */
package net.sf.ehcache.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache manager's configuration: its name, caches, disk path, manager-wide off-heap size,
 * cluster client section and class loader.
 */
public class Configuration {

    private String name;
    private TerracottaClientConfiguration terracottaConfiguration;
    private final Map<String, CacheConfiguration> cacheConfigurations = new ConcurrentHashMap<String, CacheConfiguration>();
    private String diskStorePath;
    private long maxBytesLocalOffHeap;
    private boolean maxBytesLocalOffHeapSet;
    private ClassLoader classLoader = Configuration.class.getClassLoader();

    public Configuration name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public Configuration terracotta(TerracottaClientConfiguration terracottaConfiguration) {
        this.terracottaConfiguration = terracottaConfiguration;
        return this;
    }

    public TerracottaClientConfiguration getTerracottaConfiguration() {
        return terracottaConfiguration;
    }

    public Configuration cache(CacheConfiguration cacheConfiguration) {
        // A second cache of the same name silently replaces the first here; in Ehcache, adding a
        // duplicate name throws ObjectExistsException.
        cacheConfigurations.put(cacheConfiguration.getName(), cacheConfiguration);
        return this;
    }

    /**
     * The cache configurations by name; the manager adds and removes its caches' entries here.
     */
    public Map<String, CacheConfiguration> getCacheConfigurations() {
        return cacheConfigurations;
    }

    public Configuration diskStorePath(String diskStorePath) {
        this.diskStorePath = diskStorePath;
        return this;
    }

    /**
     * The configured disk path, or null for the default one.
     */
    public String getDiskStorePath() {
        return diskStorePath;
    }

    public Configuration maxBytesLocalOffHeap(long maxBytesLocalOffHeap) {
        this.maxBytesLocalOffHeap = maxBytesLocalOffHeap;
        this.maxBytesLocalOffHeapSet = true;
        return this;
    }

    public long getMaxBytesLocalOffHeap() {
        return maxBytesLocalOffHeap;
    }

    public boolean isMaxBytesLocalOffHeapSet() {
        return maxBytesLocalOffHeapSet;
    }

    public Configuration classLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
