/*
 * Builds the stores, search support, write-behind queues, transaction-ID factories and soft-lock
 * managers for the caches of one cache manager. Each cache's persistence strategy and overflow
 * flags decide how its tiers are layered. Off-heap bytes pass a license check before a store is
 * built and are committed afterwards. That happens either per cache or once for a manager-wide
 * pool, which is created lazily and shared by caches that have no off-heap size of their own. One
 * restartability instance and at most one search manager serve all caches. startup must run so
 * that a search manager created earlier learns recovery has finished, and dispose shuts both down.
 */
package net.sf.ehcache;

import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.store.CacheStore;
import net.sf.ehcache.store.ElementIdAssigningStore;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.heap.RestartableHeapStore;
import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStoreFactory;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolImpl;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.store.restartability.RestartableSoftLockManager;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.SoftLockManagerImpl;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.transaction.TransactionIDFactoryImpl;
import net.sf.ehcache.util.AtomicLongSequence;
import net.sf.ehcache.util.LongSequence;
import net.sf.ehcache.writer.writebehind.RestartableWriteBehindQueueManager;
import net.sf.ehcache.writer.writebehind.WriteBehind;

import org.quarorio.ehcachedx.util.Vm;
import org.quarorio.license.LicenseException;
import org.quarorio.license.ehcache.LicenseManager;
import com.symelia.offheapstore.paging.PageSource;

/**
 * Enterprise features manager.
 */
public class EnterpriseFeaturesManager implements FeaturesManager {

    /**
     * Shared by every cache of this manager: supplies restartable stores, element-ID sequences,
     * the transaction-ID factory, restartable soft-lock managers and write-behind queues.
     */
    private final EhcacheRestartability restartability;
    private final CacheManager cacheManager;
    /**
     * Page source of the manager-wide off-heap pool, handed to the search manager for its index;
     * null unless the off-heap index system property is set.
     */
    private final PageSource pageSource;
    /**
     * Created when the first searchable cache with off-heap or disk storage is built, then reused
     * by all later caches; volatile because startup and dispose read it.
     */
    private volatile LuceneIndexedSearchManager luceneIndexedSearchManager;
    /**
     * Manager-wide off-heap pool, created lazily; stays null while no cache draws from it and the
     * off-heap index is disabled.
     */
    private volatile OffHeapPool offheapPool;

    /**
     * Create the enterprise feature manager
     *
     * @param manager cache manager this manager is associated with
     */
    public EnterpriseFeaturesManager(CacheManager manager) {
        this.cacheManager = manager;
        // Only a clustered client configuration triggers the WAN replication license check; an
        // unclustered manager skips it.
        TerracottaClientConfiguration terracottaClientCfg = cacheManager.getConfiguration().getTerracottaConfiguration();
        if (terracottaClientCfg != null) {
            LicenseManager.verifyWanReplication(terracottaClientCfg);
        }

        restartability = new EhcacheRestartability(manager);

        // Boolean.getBoolean reads a JVM system property, so the index placement is fixed once per
        // manager at construction. The index pages come from the shared pool, so a manager-level
        // off-heap limit is required and the pool is built here eagerly for later stores to reuse.
        if (Boolean.getBoolean("net.sf.ehcache.search.useOffheapIndex")) {
            if (!manager.getConfiguration().isMaxBytesLocalOffHeapSet()) {
                throw new InvalidConfigurationException("To use offheap search index you must configure a cacheManager level maxBytesLocalOffHeap");
            } else {
                pageSource = getOrCreateCacheManagerOffHeapPool().getPageSource();
            }
        } else {
            pageSource = null;
        }
    }

    private OffHeapPool getOrCreateCacheManagerOffHeapPool() {
        // The size is the manager's off-heap limit minus what caches reserve by percentage or
        // fixed size. The license is checked before the pool exists and usage is committed only
        // after construction succeeds; the null cache name marks manager-level usage.
        if (offheapPool == null) {
            HeuristicPoolConfiguration poolConfig = getPoolConfig(cacheManager);
            long size = poolConfig.getMaximumSize();
            LicenseManager.verifyOffHeapUsage(cacheManager, null, size);
            offheapPool = new OffHeapPoolImpl(poolConfig);
            LicenseManager.commitOffHeapUsage(cacheManager, null, size);
        }
        return offheapPool;
    }

    /**
     * Start up enterprise features
     */
    @Override
    public synchronized void startup() {
        // Recovery runs first; a search manager created before startup has not yet been told
        // recovery finished, so it is notified here.
        restartability.startup();

        if (luceneIndexedSearchManager != null) {
            luceneIndexedSearchManager.recoveryComplete();
        }
    }

    /**
     * Shut down enterprise features
     */
    @Override
    public synchronized void dispose() {
        // Restartability stops before the search manager, mirroring the startup order.
        restartability.shutdown();

        if (luceneIndexedSearchManager != null) {
            luceneIndexedSearchManager.shutdown();
        }
    }

    /**
     * Create an Ehcache Store for the specified cache configuration
     *
     * @param cache cache the store is being created for
     * @param onHeapPool on-heap pool to manage heap size of the tier
     * @param onDiskPool on-disk pool to manage disk size of the tier
     * @return a store
     */
    @Override
    public synchronized Store createStore(final Cache cache, Pool onHeapPool, Pool onDiskPool) {
        CacheConfiguration cacheConfig = cache.getCacheConfiguration();

        // Stays zero for caches without off-heap overflow, which also skips the license commit
        // below.
        long offHeapSize = 0;
        if (cacheConfig.isOverflowToOffHeap()) {
            // Example: a 25 percent setting on a 4,000,000-byte manager limit gives 4,000,000 * 25
            // / 100 = 1,000,000 bytes.
            offHeapSize = getOffHeapSize(cache.getCacheConfiguration(), cache.getCacheManager().getConfiguration().getMaxBytesLocalOffHeap());
            try {
                // Verification happens before any store is built, so a license refusal leaves
                // nothing allocated; the license exception is rethrown as a CacheException
                // carrying only its message.
                LicenseManager.verifyOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
            } catch (LicenseException e) {
                throw new CacheException(e.getMessage());
            }
        }
        Store store = basicCreateStore(cache, onHeapPool, onDiskPool);
        if (offHeapSize > 0) {
            // Usage is committed only after the store was built; if construction throws, the
            // verified size is never committed.
            LicenseManager.commitOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
        }

        if (cache.isSearchable()) {
            LongSequence elementIdSequence;
            // Restartable caches take their ID sequence from restartability, keyed by cache name,
            // while others get a fresh AtomicLongSequence. Wrapping follows tier selection, so
            // every store type gets element IDs the same way.
            if (cacheConfig.getPersistenceConfiguration() != null && cacheConfig.getPersistenceConfiguration().getStrategy() ==
                    PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
                elementIdSequence = restartability.getElementIdSequence(cache.getName());
            } else {
                elementIdSequence = new AtomicLongSequence();
            }
            store = new ElementIdAssigningStore(store, elementIdSequence);
        }
        return store;
    }

    private Store basicCreateStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        CacheConfiguration config = cache.getCacheConfiguration();

        PersistenceConfiguration persistence = config.getPersistenceConfiguration();

        // Without a persistence element, a disk-persistent flag is treated as an impossible
        // combination and raises AssertionError.
        if (persistence == null) {
            if (isDiskPersistent(config)) {
                throw new AssertionError("Configuration is inconsistent");
            }
            return createNonPersistentStore(cache, onHeapPool, onDiskPool);
        } else {
            switch (persistence.getStrategy()) {
                case NONE:
                    return createNonPersistentStore(cache, onHeapPool, onDiskPool);
                // Temp-swap yields a persistent disk store only when the cache is also flagged
                // disk-persistent.
                case LOCALTEMPSWAP:
                    if (isDiskPersistent(config)) {
                        return createPersistentStore(cache, onHeapPool, onDiskPool);
                    } else {
                        return createNonPersistentStore(cache, onHeapPool, onDiskPool);
                    }
                case LOCALRESTARTABLE:
                    boolean synchronousWrites = persistence.getSynchronousWrites();
                    return createRestartableStore(cache, onHeapPool, onDiskPool, synchronousWrites);
                // Distributed persistence ends in an InvalidConfigurationException here.
                case DISTRIBUTED:
                    throw new InvalidConfigurationException("Cannot use \"distributed\" persistence in an unclustered cache.");
                default:
                    throw new AssertionError("this should be unreachable code");
            }
        }
    }

    /**
     * A set percentage wins over a fixed size. The product is formed before dividing, so integer
     * division truncates once: 1,001 bytes at 50 percent gives 50,050 / 100 = 500.
     */
    private static long getOffHeapSize(CacheConfiguration cacheConfig, long cacheManagerOffHeapBytes) {
        if (cacheConfig.isMaxBytesLocalOffHeapPercentageSet()) {
            return (cacheManagerOffHeapBytes * cacheConfig.getMaxBytesLocalOffHeapPercentage()) / 100;
        } else {
            return cacheConfig.getMaxBytesLocalOffHeap();
        }
    }

    /**
     * Non-searchable caches get null, so their stores carry no index. The first searchable cache
     * creates and starts the single shared manager. If restartability has already started,
     * recovery is reported at once, because the notification in startup has already passed.
     */
    private LuceneIndexedSearchManager getOrCreateSearchManager(Cache cache) {
        if (!cache.isSearchable()) {
            return null;
        }
        if (luceneIndexedSearchManager == null) {
            luceneIndexedSearchManager = new LuceneIndexedSearchManager(cacheManager.getDiskStorePathManager(), pageSource);
            luceneIndexedSearchManager.startup();
            if (restartability.started()) {
                luceneIndexedSearchManager.recoveryComplete();
            }
        }
        return luceneIndexedSearchManager;
    }

    @SuppressWarnings("unchecked")
    private Store createNonPersistentStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        CacheConfiguration config = cache.getCacheConfiguration();
        // Four layouts follow from the overflow flags. Disk plus off-heap nests the on-heap tier
        // inside an off-heap caching tier over a disk authority. Disk alone puts the on-heap tier
        // directly over the disk authority. Off-heap alone puts it over an off-heap authority.
        // Neither gives a plain heap store with no search manager.
        if (config.isOverflowToDisk()) {
            LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
            if (config.isOverflowToOffHeap()) {

                OffHeapDiskStore authority = OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager);
                return new CacheStore(OffHeapStoreFactory.createCachingTier(cache, getOffHeapPool(cache), OnHeapCachingTier.createOnHeapCache(cache, onHeapPool)), authority, config);

            } else {

                OffHeapDiskStore authority = OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager);
                OnHeapCachingTier<Object, Element> onHeapCache = OnHeapCachingTier.createOnHeapCache(cache, onHeapPool);
                return new CacheStore(onHeapCache, authority, config);

            }
        } else {
            if (config.isOverflowToOffHeap()) {
                LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
                return new CacheStore(OnHeapCachingTier.createOnHeapCache(cache, onHeapPool), OffHeapStoreFactory.createAuthority(cache, getOffHeapPool(cache), searchManager));
            } else {
                return MemoryStore.create(cache, onHeapPool);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Store createPersistentStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        CacheConfiguration config = cache.getCacheConfiguration();
        // Disk-persistent caches always use a persistent disk authority; off-heap overflow only
        // decides whether an off-heap caching tier sits between heap and disk.
        LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
        if (config.isOverflowToOffHeap()) {
            OffHeapPersistentDiskStore authority = OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager);
            return new CacheStore(OffHeapStoreFactory.createCachingTier(cache, getOffHeapPool(cache), OnHeapCachingTier.createOnHeapCache(cache, onHeapPool)), authority, config);
        } else {
            OffHeapPersistentDiskStore authority = OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager);
            OnHeapCachingTier<Object, Element> onHeapCache = OnHeapCachingTier.createOnHeapCache(cache, onHeapPool);
            return new CacheStore(onHeapCache, authority, config);
        }
    }

    @SuppressWarnings("unchecked")
    private Store createRestartableStore(Cache cache, Pool onHeapPool, Pool onDiskPool, boolean synchronousWrites) {
        CacheConfiguration config = cache.getCacheConfiguration();

        // For transactional caches, the transaction-ID factory must not already report itself
        // non-persistent: FALSE is rejected, while TRUE or null passes.
        if (!CacheConfiguration.TransactionalMode.OFF.equals(config.getTransactionalMode())) {
            Boolean persistentTxns = cache.getCacheManager().getOrCreateTransactionIDFactory().isPersistent();
            if (Boolean.FALSE.equals(persistentTxns)) {
                throw new InvalidConfigurationException("Transactions system is already bootstrapped as non-persistent - cannot add a restartable cache");
            }
        }

        // A restartable cache set to overflow to disk fails with AssertionError. With off-heap
        // overflow, the on-heap tier fronts a restartable off-heap authority; otherwise a
        // restartable heap store holds everything.
        if (config.isOverflowToDisk()) {
            throw new AssertionError();
        } else if (config.isOverflowToOffHeap()) {
            LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
            return new CacheStore(OnHeapCachingTier.<Object, Element>createOnHeapCache(cache, onHeapPool),
                            OffHeapStoreFactory.<Object, Element>createRestartableAuthority(restartability, cache, getOffHeapPool(cache), searchManager, synchronousWrites));
        } else {
            return RestartableHeapStore.create(restartability, synchronousWrites, cache, onHeapPool);
        }
    }

    /**
     * Get the maximum number of bytes allocatable given maximum direct memory specified
     *
     * @return allocatable bytes
     */
    public static long getMaxBytesAllocatable() {
        // Returns the smaller of the value read here and the license total; when that value equals
        // Long.MIN_VALUE, only the license total applies.
        long maxDirectMemory = Vm.maxDirectMemory();
        if (maxDirectMemory == Long.MIN_VALUE) {
            return LicenseManager.getEhcacheOffHeapTotalSizeLimit();
        } else {
            return Math.min(maxDirectMemory, LicenseManager.getEhcacheOffHeapTotalSizeLimit());
        }
    }

    private OffHeapPool getOffHeapPool(Cache cache) {
        // A positive per-cache off-heap size gives the cache its own allocation, and null is
        // passed as the pool; zero or less draws from the lazily created manager pool.
        if (cache.getCacheConfiguration().getMaxBytesLocalOffHeap() > 0) {
            return null;
        } else {
            return getOrCreateCacheManagerOffHeapPool();
        }
    }

    private HeuristicPoolConfiguration getPoolConfig(CacheManager manager) {
        // Pairs the bytes left after cache-specific reservations with the number of caches that
        // will share them.
        return new HeuristicPoolConfiguration(manager.getName(), calculateCacheManagerFreeMaxBytesLocalOffHeap(manager),
                calculateCacheCountSharingCacheManagerOffHeapPool(manager));
    }

    private static long calculateCacheManagerFreeMaxBytesLocalOffHeap(CacheManager manager) {
        Map<String, CacheConfiguration> cacheConfigurations = manager.getConfiguration().getCacheConfigurations();
        long totalCacheSpecificMemory = 0;
        // Every configured cache is summed, including those without off-heap overflow, by the same
        // percentage-or-fixed rule used for licensing. Example: a 1,000-byte manager limit with
        // one cache at 20 percent and another fixed at 300 leaves 1,000 - 200 - 300 = 500.
        for (CacheConfiguration cacheConfig : cacheConfigurations.values()) {
            totalCacheSpecificMemory += getOffHeapSize(cacheConfig, manager.getConfiguration().getMaxBytesLocalOffHeap());
        }
        return (manager.getConfiguration().getMaxBytesLocalOffHeap() - totalCacheSpecificMemory);
    }


    /**
     * Counts the caches that draw from the shared pool: off-heap caches with neither a percentage
     * nor a positive fixed size. The pool configuration uses this count together with the free byte
     * figure.
     */
    private static int calculateCacheCountSharingCacheManagerOffHeapPool(CacheManager manager) {
        Map<String, CacheConfiguration> cacheConfigurations = manager.getConfiguration().getCacheConfigurations();
        Iterator<Map.Entry<String, CacheConfiguration>> iterator = cacheConfigurations.entrySet().iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, CacheConfiguration> entry = iterator.next();
            // Example: cache A overflows to off-heap with no sizes, B overflows at 10 percent, and
            // C is heap-only; only A is counted, giving 1.
            if (!entry.getValue().isOverflowToOffHeap() || entry.getValue().getMaxBytesLocalOffHeapPercentage() != null
                    || entry.getValue().getMaxBytesLocalOffHeap() > 0) {
                continue;
            }
            count++;
        }
        return count;
    }

    private static boolean isDiskPersistent(CacheConfiguration cacheConfig) {
        return cacheConfig.isDiskPersistent();
    }

    /**
     * Create a write-behind for the specified cache
     *
     * @param cache the cache to add write-behind functionality to
     * @return the write-behind object
     */
    @Override
    public WriteBehind createWriteBehind(Cache cache) {
        // Every cache gets a write-behind queue manager tied to the shared restartability,
        // whatever its persistence strategy.
        return new RestartableWriteBehindQueueManager(cache.getCacheConfiguration(), restartability);
    }

    /**
     * Create a TransactionIDFactory
     *
     * @return the TransactionIDFactory
     */
    @Override
    public TransactionIDFactory createTransactionIDFactory() {
        // Once restartability has bootstrapped, its own factory is returned; before that, a new
        // TransactionIDFactoryImpl is made on each call.
        if (restartability.bootstrapped()) {
            return restartability.getTransactionIDFactory();
        } else {
            return new TransactionIDFactoryImpl();
        }
    }

    /**
     * Create a SoftLockManager using the specified SoftLockFactory
     *
     * @param cache the cache to create the SoftLockManager for
     * @param lockFactory the SoftLockFactory to use
     * @return the SoftLockManager
     */
    @Override
    public SoftLockManager createSoftLockManager(Ehcache cache, SoftLockFactory lockFactory) {
        // Applies the same LOCALRESTARTABLE test as createStore, so restartable caches get
        // soft-lock managers backed by restartability and all others the plain implementation.
        if (cache.getCacheConfiguration().getPersistenceConfiguration() != null && cache.getCacheConfiguration().getPersistenceConfiguration().getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
            return new RestartableSoftLockManager(cache.getName(), lockFactory, restartability);
        } else {
            return new SoftLockManagerImpl(cache.getName(), lockFactory);
        }
    }
}
