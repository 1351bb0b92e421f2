/*
 * Builds the store stack for each cache from its persistence strategy and overflow settings, and
 * supplies write-behind, transaction id and soft lock managers that share one restartability
 * component. The constructor checks WAN licensing and creates that component. When a system
 * property enables an off-heap search index, it also creates the cache-manager off-heap pool up
 * front to take its page source. createStore verifies the off-heap licence, lets basicCreateStore
 * choose a creation path, commits the licensed size, then wraps searchable caches so their
 * elements receive ids. One search manager and one shared off-heap pool are created lazily and
 * reused, while startup and dispose drive the restartability lifecycle and tell the search manager
 * when recovery is complete.
 */
package net.sf.ehcache;

import com.symelia.offheapstore.paging.PageSource;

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

public class EnterpriseFeaturesManager implements FeaturesManager {
    /**
     * Shared by store creation, write-behind queues, transaction ids and soft locks; started in
     * startup and shut down in dispose.
     */
    private final EhcacheRestartability restartability;
    private final CacheManager cacheManager;
    /**
     * Page source of the cache-manager off-heap pool when the off-heap search index is enabled,
     * otherwise null; handed to the search manager when it is first created.
     */
    private final PageSource pageSource;
    /**
     * Created on the first searchable cache by getOrCreateSearchManager and then shared by every
     * later searchable cache.
     */
    private volatile LuceneIndexedSearchManager luceneIndexedSearchManager;
    /**
     * Cache-manager pool shared by off-heap caches that have no positive byte size of their own;
     * created on first need.
     */
    private volatile OffHeapPool offheapPool;

    public EnterpriseFeaturesManager(CacheManager manager) {
        cacheManager = manager;
        TerracottaClientConfiguration terracottaClientCfg = cacheManager.getConfiguration().getTerracottaConfiguration();
        // The WAN replication licence check runs only when a client configuration of that kind is
        // present.
        if (terracottaClientCfg != null) {
            LicenseManager.verifyWanReplication(terracottaClientCfg);
        }
        restartability = new EhcacheRestartability(manager);
        // Boolean.getBoolean reads a JVM system property, so a missing property or any value other
        // than "true" leaves the index on heap.
        if (Boolean.getBoolean("net.sf.ehcache.search.useOffheapIndex")) {
            // The index pages come from the cache-manager pool, so a cache-manager level off-heap
            // size must be set before that pool can be built.
            if (!manager.getConfiguration().isMaxBytesLocalOffHeapSet()) {
                throw new InvalidConfigurationException("To use offheap search index you must configure a cacheManager level maxBytesLocalOffHeap");
            }
            pageSource = getOrCreateCacheManagerOffHeapPool().getPageSource();
        } else {
            pageSource = null;
        }
    }

    private OffHeapPool getOrCreateCacheManagerOffHeapPool() {
        if (offheapPool == null) {
            HeuristicPoolConfiguration poolConfig = getPoolConfig(cacheManager);
            long size = poolConfig.getMaximumSize();
            // Verification comes before the pool is built and the commit after it, so a licence
            // failure leaves no pool and nothing committed.
            LicenseManager.verifyOffHeapUsage(cacheManager, null, size);
            offheapPool = new OffHeapPoolImpl(poolConfig);
            LicenseManager.commitOffHeapUsage(cacheManager, null, size);
        }
        return offheapPool;
    }

    @Override
    public synchronized void startup() {
        // Restartability starts first; if the search manager already exists it is told recovery is
        // complete, and a search manager created later gets the same call in
        // getOrCreateSearchManager.
        restartability.startup();
        if (luceneIndexedSearchManager != null) {
            luceneIndexedSearchManager.recoveryComplete();
        }
    }

    @Override
    public synchronized void dispose() {
        // Restartability shuts down before the search manager, which is shut down only if it was
        // ever created.
        restartability.shutdown();
        if (luceneIndexedSearchManager != null) {
            luceneIndexedSearchManager.shutdown();
        }
    }

    @Override
    public synchronized Store createStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        CacheConfiguration cacheConfig = cache.getCacheConfiguration();

        // Stays 0 for caches that do not overflow to off heap, so those caches skip both the
        // licence verification and the commit below.
        long offHeapSize = 0;
        if (cacheConfig.isOverflowToOffHeap()) {
            // The cache-manager limit matters only when the cache gives a percentage instead of
            // its own byte size; see getOffHeapSize.
            offHeapSize = getOffHeapSize(cache.getCacheConfiguration(), cache.getCacheManager().getConfiguration().getMaxBytesLocalOffHeap());

            try {
                LicenseManager.verifyOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
            } catch (LicenseException le) {
                throw new CacheException(le.getMessage());
            }
        }

        Store store = basicCreateStore(cache, onHeapPool, onDiskPool);


        // The commit happens only after basicCreateStore returns, so a store that fails to build
        // leaves its verified size uncommitted.
        if (offHeapSize > 0) {
            LicenseManager.commitOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
        }

        if (cache.isSearchable()) {
            final LongSequence sequence;
            
            // Restartable caches take their element id sequence, by cache name, from the
            // restartability component; every other cache gets a new in-memory sequence per store.
            if (cacheConfig.getPersistenceConfiguration() != null &&
                cacheConfig.getPersistenceConfiguration().getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
              sequence = restartability.getElementIdSequence(cache.getName());
            } else {
              sequence = new AtomicLongSequence();
            }
          
            // The id-assigning wrapper goes outermost, around whichever store the persistence path
            // produced.
            store = new ElementIdAssigningStore(store, sequence);
        }
        return store;
    }

    private Store basicCreateStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        CacheConfiguration config = cache.getCacheConfiguration();
        PersistenceConfiguration persistence = config.getPersistenceConfiguration();
        // Without a persistence configuration a disk-persistent flag is inconsistent and fails
        // hard; otherwise the cache is built non-persistent.
        if (persistence == null) {
            if (isDiskPersistent(config)) {
                throw new AssertionError("Configuration is inconsistent");
            } else {
                return createNonPersistentStore(cache, onHeapPool, onDiskPool);
            }
        }

        switch (persistence.getStrategy()) {
            case NONE: {
                return createNonPersistentStore(cache, onHeapPool, onDiskPool);
            }
            // Temporary swap still honours the disk-persistent flag, choosing the persistent disk
            // store when it is set.
            case LOCALTEMPSWAP: {
                if (isDiskPersistent(config)) {
                    return createPersistentStore(cache, onHeapPool, onDiskPool);
                } else {
                    return createNonPersistentStore(cache, onHeapPool, onDiskPool);
                }
            }
            case LOCALRESTARTABLE: {
                boolean synchronousWrites = persistence.getSynchronousWrites();
                return createRestartableStore(cache, onHeapPool, onDiskPool, synchronousWrites);
            }
            // Distributed persistence is rejected here because these stores are all local.
            case DISTRIBUTED: {
                throw new InvalidConfigurationException("Cannot use \"distributed\" persistence in an unclustered cache.");
            }
            default: {
                throw new AssertionError("this should be unreachable code");
            }
        }
    }

    private static long getOffHeapSize(CacheConfiguration cacheConfig, long cacheManagerOffHeapBytes) {
        if (cacheConfig.isMaxBytesLocalOffHeapPercentageSet()) {
            // Example: a 1000-byte cache-manager limit at 25 percent gives 1000 * 25 / 100 = 250;
            // multiplying first keeps small percentages from truncating to 0.
            return cacheManagerOffHeapBytes * cacheConfig.getMaxBytesLocalOffHeapPercentage() / 100;
        } else {
            return cacheConfig.getMaxBytesLocalOffHeap();
        }
    }

    /**
     * Non-searchable caches get null, which the store factories receive in place of a search
     * manager.
     */
    private LuceneIndexedSearchManager getOrCreateSearchManager(Cache cache) {
        if (!cache.isSearchable()) {
            return null;
        }

        if (luceneIndexedSearchManager == null) {
            luceneIndexedSearchManager = new LuceneIndexedSearchManager(cacheManager.getDiskStorePathManager(), pageSource);
            luceneIndexedSearchManager.startup();
            // A search manager created after startup has already run would otherwise never be told
            // that recovery is complete.
            if (restartability.started()) {
                luceneIndexedSearchManager.recoveryComplete();
            }
        }

        return luceneIndexedSearchManager;
    }

    private Store createNonPersistentStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        CacheConfiguration config = cache.getCacheConfiguration();

        // Four layouts: disk plus off-heap stacks an off-heap caching tier over the on-heap tier
        // in front of a disk authority; disk alone puts on-heap over disk; off-heap alone puts
        // on-heap over an off-heap authority; otherwise a plain memory store.
        if (config.isOverflowToDisk()) {
            LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
            if (config.isOverflowToOffHeap()) {
                OffHeapDiskStore authority = OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager);
                return new CacheStore(
                        OffHeapStoreFactory.createCachingTier(cache, getOffHeapPool(cache), OnHeapCachingTier.createOnHeapCache(cache, onHeapPool)),
                        authority,
                        config);
            } else {
                OffHeapDiskStore authority = OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager);
                OnHeapCachingTier<Object, Element> onHeapCache = OnHeapCachingTier.createOnHeapCache(cache, onHeapPool);
                return new CacheStore(onHeapCache, authority, config);
            }
        } else if (config.isOverflowToOffHeap()) {
            LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
            return new CacheStore(
                    OnHeapCachingTier.createOnHeapCache(cache, onHeapPool),
                    OffHeapStoreFactory.createAuthority(cache, getOffHeapPool(cache), searchManager)
            );
        } else {
            // The plain memory store gets no search manager, so getOrCreateSearchManager is never
            // called on this path.
            return MemoryStore.create(cache, onHeapPool);
        }
    }

    private Store createPersistentStore(Cache cache, Pool onHeapPool, Pool onDiskPool) {
        CacheConfiguration config = cache.getCacheConfiguration();

        // Fetched before either branch, since both persistent layouts pass it to the disk
        // authority.
        LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
        if (config.isOverflowToOffHeap()) {
            OffHeapPersistentDiskStore authority = OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager);
            return new CacheStore(
                    OffHeapStoreFactory.createCachingTier(cache, getOffHeapPool(cache), OnHeapCachingTier.createOnHeapCache(cache, onHeapPool)),
                    authority,
                    config);
        } else {
            OffHeapPersistentDiskStore authority = OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager);
            OnHeapCachingTier<Object, Element> onHeapCache = OnHeapCachingTier.createOnHeapCache(cache, onHeapPool);
            return new CacheStore(onHeapCache, authority, config);
        }
    }

    private Store createRestartableStore(Cache cache, Pool onHeapPool, Pool onDiskPool, boolean synchronousWrites) {
        CacheConfiguration config = cache.getCacheConfiguration();
        // A transactional restartable cache needs persistent transaction ids; only an explicit
        // FALSE is rejected, so a null result lets creation continue.
        if (!CacheConfiguration.TransactionalMode.OFF.equals(config.getTransactionalMode())) {
            Boolean persistentTxns = cache.getCacheManager().getOrCreateTransactionIDFactory().isPersistent();
            if (Boolean.FALSE.equals(persistentTxns)) {
                throw new InvalidConfigurationException("Transactions system is already bootstrapped as non-persistent - cannot add a restartable cache");
            }
        }

        // Disk overflow is not accepted on the restartable path and fails with an AssertionError.
        if (config.isOverflowToDisk()) {
            throw new AssertionError();
        } else if (config.isOverflowToOffHeap()) {
            LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
            return new CacheStore(
                    OnHeapCachingTier.createOnHeapCache(cache, onHeapPool),
                    OffHeapStoreFactory.createRestartableAuthority(restartability, cache, getOffHeapPool(cache), searchManager, synchronousWrites)
            );
        } else {
            // Without off-heap overflow the restartable store is heap only and receives no search
            // manager.
            return RestartableHeapStore.create(restartability, synchronousWrites, cache, onHeapPool);
        }
    }

    /**
     * Returns the size we should allocate for use for off-heap.
     *
     * Uses the smaller of the JVM -XX:MaxDirectMemorySize value or the license's offheap limit.  If
     * you have unlimited offheap via license use the JVM value but if the JVM max value is unlimited
     * you're limited by the license.
     * <p />
     * If either of these values is missing, treat them as unknown.
     *
     * @return number of bytes we can use for offheap storage
     */
    public static long getMaxBytesAllocatable() {
        // Long.MIN_VALUE marks an unknown direct memory limit, leaving the licence limit as the
        // only bound.
        long maxDirectMemory = Vm.maxDirectMemory();
        if (maxDirectMemory == Long.MIN_VALUE) {
            return LicenseManager.getEhcacheOffHeapTotalSizeLimit();
        }

        return Math.min(maxDirectMemory, LicenseManager.getEhcacheOffHeapTotalSizeLimit());
    }

    private OffHeapPool getOffHeapPool(Cache cache) {
        // A cache with its own positive byte size gets a null pool, so the factories size it
        // separately; otherwise it shares the cache-manager pool.
        if (cache.getCacheConfiguration().getMaxBytesLocalOffHeap() > 0) {
            return null;
        } else {
            return getOrCreateCacheManagerOffHeapPool();
        }
    }

    private HeuristicPoolConfiguration getPoolConfig(CacheManager manager) {
        // The pool is sized to the bytes left after cache-specific reservations and is told how
        // many caches will share it.
        return new HeuristicPoolConfiguration(manager.getName(), calculateCacheManagerFreeMaxBytesLocalOffHeap(manager), calculateCacheCountSharingCacheManagerOffHeapPool(manager));
    }

    private static long calculateCacheManagerFreeMaxBytesLocalOffHeap(CacheManager manager) {
        Map<String, CacheConfiguration> cacheConfigurations = manager.getConfiguration().getCacheConfigurations();
        long totalCacheSpecificMemory = 0;
        // Every configuration is summed, whatever its overflow setting. Example: a 1000-byte limit
        // with one cache at 200 bytes and one at 10 percent leaves 1000 - 200 - 100 = 700.
        for (CacheConfiguration cacheConfig : cacheConfigurations.values()) {
            totalCacheSpecificMemory += getOffHeapSize(cacheConfig, manager.getConfiguration().getMaxBytesLocalOffHeap());
        }
        return manager.getConfiguration().getMaxBytesLocalOffHeap() - totalCacheSpecificMemory;
    }

    private static int calculateCacheCountSharingCacheManagerOffHeapPool(CacheManager manager) {
        Map<String, CacheConfiguration> cacheConfigurations = manager.getConfiguration().getCacheConfigurations();
        int count = 0;
        for (Iterator<Map.Entry<String, CacheConfiguration>> iterator = cacheConfigurations.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, CacheConfiguration> entry = iterator.next();
            // Only off-heap caches with neither a percentage nor a byte size of their own share
            // the pool.
            if (!entry.getValue().isOverflowToOffHeap() || entry.getValue().getMaxBytesLocalOffHeapPercentage() != null
                    || entry.getValue().getMaxBytesLocalOffHeap() > 0) {
                continue;
            } else {
                count++;
            }
        }
        // The count feeds the pool configuration with the number of caches expected to draw from
        // the shared pool.
        return count;
    }

    private static boolean isDiskPersistent(CacheConfiguration cacheConfig) {
        return cacheConfig.isDiskPersistent();
    }

    @Override
    public WriteBehind createWriteBehind(Cache cache) {
        // The restartable write-behind queue manager is used for every cache, whatever its
        // persistence strategy.
        return new RestartableWriteBehindQueueManager(cache.getCacheConfiguration(), restartability);
    }

    @Override
    public TransactionIDFactory createTransactionIDFactory() {
        // Once restartability is bootstrapped, transaction ids come from it; otherwise an
        // in-memory factory is created.
        if (restartability.bootstrapped()) {
          return restartability.getTransactionIDFactory();
        } else {
          return new TransactionIDFactoryImpl();
        }
    }

    @Override
    public SoftLockManager createSoftLockManager(Ehcache cache, SoftLockFactory lockFactory) {
        // Soft locks follow the same rule as element ids: restartability-backed only for caches
        // with the local restartable strategy.
        if (cache.getCacheConfiguration().getPersistenceConfiguration() != null &&
                cache.getCacheConfiguration().getPersistenceConfiguration().getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
            return new RestartableSoftLockManager(cache.getName(), lockFactory, restartability);
        } else {
            return new SoftLockManagerImpl(cache.getName(), lockFactory);
        }
    }

}
