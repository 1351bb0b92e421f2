/*
 * Stand-in for the cache core's class of the same name: holds the cache settings this library reads.
 */
package net.sf.ehcache.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.store.CopyStrategy;

/**
 * One cache's configuration. Setters return the configuration; a change of the heap entry bound is
 * passed on to the registered listeners.
 */
public class CacheConfiguration {

    /**
     * A cache's transactional mode.
     */
    public enum TransactionalMode { OFF, LOCAL, XA, XA_STRICT }

    private String name;
    private volatile long maxEntriesLocalHeap;
    private long maxEntriesLocalDisk;
    private long maxBytesLocalOffHeap;
    private Integer maxBytesLocalOffHeapPercentage;
    private boolean overflowToOffHeap;
    private boolean overflowToDisk;
    private boolean diskPersistent;
    private long timeToLiveSeconds;
    private long timeToIdleSeconds;
    private int diskSpoolBufferSizeMB = 30;
    private int diskAccessStripes = 1;
    private boolean copyOnRead;
    private boolean copyOnWrite;
    private CopyStrategy copyStrategy = new CopyStrategy();
    private TransactionalMode transactionalMode = TransactionalMode.OFF;
    private PersistenceConfiguration persistenceConfiguration;
    private PinningConfiguration pinningConfiguration;
    private CacheWriterConfiguration cacheWriterConfiguration = new CacheWriterConfiguration();
    private SizeOfPolicyConfiguration sizeOfPolicyConfiguration;
    private Searchable searchable;
    private final List<CacheConfigurationListener> listeners = new CopyOnWriteArrayList<CacheConfigurationListener>();

    public CacheConfiguration name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * The heap entry bound (0 for none); the listeners hear of the change.
     */
    public CacheConfiguration maxEntriesLocalHeap(long maxEntriesLocalHeap) {
        long old = this.maxEntriesLocalHeap;
        this.maxEntriesLocalHeap = maxEntriesLocalHeap;
        for (CacheConfigurationListener listener : listeners) {
            listener.maxEntriesLocalHeapChanged(old, maxEntriesLocalHeap);
        }
        return this;
    }

    public long getMaxEntriesLocalHeap() {
        return maxEntriesLocalHeap;
    }

    public CacheConfiguration maxEntriesLocalDisk(long maxEntriesLocalDisk) {
        this.maxEntriesLocalDisk = maxEntriesLocalDisk;
        return this;
    }

    public long getMaxEntriesLocalDisk() {
        return maxEntriesLocalDisk;
    }

    public CacheConfiguration maxBytesLocalOffHeap(long maxBytesLocalOffHeap) {
        this.maxBytesLocalOffHeap = maxBytesLocalOffHeap;
        return this;
    }

    public long getMaxBytesLocalOffHeap() {
        return maxBytesLocalOffHeap;
    }

    /**
     * Sizes the cache's off-heap part as a share of the manager's off-heap size.
     */
    public CacheConfiguration maxBytesLocalOffHeapPercentage(Integer percentage) {
        this.maxBytesLocalOffHeapPercentage = percentage;
        return this;
    }

    public Integer getMaxBytesLocalOffHeapPercentage() {
        return maxBytesLocalOffHeapPercentage;
    }

    public boolean isMaxBytesLocalOffHeapPercentageSet() {
        return maxBytesLocalOffHeapPercentage != null;
    }

    public CacheConfiguration overflowToOffHeap(boolean overflowToOffHeap) {
        this.overflowToOffHeap = overflowToOffHeap;
        return this;
    }

    public boolean isOverflowToOffHeap() {
        return overflowToOffHeap;
    }

    public CacheConfiguration overflowToDisk(boolean overflowToDisk) {
        this.overflowToDisk = overflowToDisk;
        return this;
    }

    public boolean isOverflowToDisk() {
        return overflowToDisk;
    }

    public CacheConfiguration diskPersistent(boolean diskPersistent) {
        this.diskPersistent = diskPersistent;
        return this;
    }

    public boolean isDiskPersistent() {
        return diskPersistent;
    }

    public CacheConfiguration timeToLiveSeconds(long timeToLiveSeconds) {
        this.timeToLiveSeconds = timeToLiveSeconds;
        return this;
    }

    public long getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }

    public CacheConfiguration timeToIdleSeconds(long timeToIdleSeconds) {
        this.timeToIdleSeconds = timeToIdleSeconds;
        return this;
    }

    public long getTimeToIdleSeconds() {
        return timeToIdleSeconds;
    }

    public CacheConfiguration diskSpoolBufferSizeMB(int diskSpoolBufferSizeMB) {
        this.diskSpoolBufferSizeMB = diskSpoolBufferSizeMB;
        return this;
    }

    public int getDiskSpoolBufferSizeMB() {
        return diskSpoolBufferSizeMB;
    }

    public CacheConfiguration diskAccessStripes(int diskAccessStripes) {
        this.diskAccessStripes = diskAccessStripes;
        return this;
    }

    public int getDiskAccessStripes() {
        return diskAccessStripes;
    }

    public CacheConfiguration copyOnRead(boolean copyOnRead) {
        this.copyOnRead = copyOnRead;
        return this;
    }

    public boolean isCopyOnRead() {
        return copyOnRead;
    }

    public CacheConfiguration copyOnWrite(boolean copyOnWrite) {
        this.copyOnWrite = copyOnWrite;
        return this;
    }

    public boolean isCopyOnWrite() {
        return copyOnWrite;
    }

    public CopyStrategy getCopyStrategy() {
        return copyStrategy;
    }

    public CacheConfiguration transactionalMode(TransactionalMode transactionalMode) {
        this.transactionalMode = transactionalMode;
        return this;
    }

    public TransactionalMode getTransactionalMode() {
        return transactionalMode;
    }

    public CacheConfiguration persistence(PersistenceConfiguration persistenceConfiguration) {
        this.persistenceConfiguration = persistenceConfiguration;
        return this;
    }

    /**
     * The persistence section, or null when none is configured.
     */
    public PersistenceConfiguration getPersistenceConfiguration() {
        return persistenceConfiguration;
    }

    public CacheConfiguration pinning(PinningConfiguration pinningConfiguration) {
        this.pinningConfiguration = pinningConfiguration;
        return this;
    }

    /**
     * The pinning section, or null when none is configured.
     */
    public PinningConfiguration getPinningConfiguration() {
        return pinningConfiguration;
    }

    public CacheConfiguration cacheWriter(CacheWriterConfiguration cacheWriterConfiguration) {
        this.cacheWriterConfiguration = cacheWriterConfiguration;
        return this;
    }

    public CacheWriterConfiguration getCacheWriterConfiguration() {
        return cacheWriterConfiguration;
    }

    public CacheConfiguration sizeOfPolicy(SizeOfPolicyConfiguration sizeOfPolicyConfiguration) {
        this.sizeOfPolicyConfiguration = sizeOfPolicyConfiguration;
        return this;
    }

    /**
     * The size-of policy, or null for the defaults.
     */
    public SizeOfPolicyConfiguration getSizeOfPolicyConfiguration() {
        return sizeOfPolicyConfiguration;
    }

    public CacheConfiguration searchable(Searchable searchable) {
        this.searchable = searchable;
        return this;
    }

    /**
     * The search section, or null when the cache is not searchable.
     */
    public Searchable getSearchable() {
        return searchable;
    }

    public boolean isSearchable() {
        return searchable != null;
    }

    public Map<String, SearchAttribute> getSearchAttributes() {
        return searchable == null ? Collections.<String, SearchAttribute>emptyMap() : searchable.getSearchAttributes();
    }

    public ClassLoader getClassLoader() {
        // Always the loader of this stub class, whereas the cache core's configuration returns the
        // class loader set on it.
        return CacheConfiguration.class.getClassLoader();
    }

    /**
     * The extractor of the elements' dynamic search attributes: none, as this stand-in has no such
     * setting.
     */
    public DynamicAttributesExtractor getDynamicExtractor() {
        return null;
    }

    public void addConfigurationListener(CacheConfigurationListener listener) {
        listeners.add(listener);
    }
}
