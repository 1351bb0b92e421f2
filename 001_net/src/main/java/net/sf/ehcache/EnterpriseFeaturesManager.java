/*
 * Builds the layered store for each cache from its persistence strategy and its overflow-to-disk
 * and overflow-to-off-heap flags, and hands out the write-behind queue, transaction ID factory,
 * soft lock manager and update checker that match. createStore first checks the cache's off-heap
 * size against the license, then builds the store through basicCreateStore, then commits the
 * license usage, and finally wraps searchable caches so that elements get IDs. Off-heap pools are
 * shared per cache manager through a static map and are built lazily under that map's lock. A
 * single Lucene search manager is created when the first searchable cache needs one; startup and
 * dispose reach it only if it exists. The restartability helper is made in the constructor and
 * backs restartable stores, ID sequences, soft locks, write-behind queues and transaction IDs.
 */
package net.sf.ehcache;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.util.WeakIdentityHashMap;

import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolableStore;
import net.sf.ehcache.store.ElementIdAssigningStore;
import net.sf.ehcache.store.MemoryOnlyStore;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.heap.RestartableHeapOnlyStore;
import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStoreFactory;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolEvictorImpl;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolImpl;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.store.offheap.tiering.DiskBackedOffHeapStore;
import net.sf.ehcache.store.offheap.tiering.OnHeapFrontedOffHeapStore;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.store.restartability.RestartableSoftLockManager;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.SoftLockManagerImpl;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.transaction.TransactionIDFactoryImpl;
import net.sf.ehcache.util.AtomicLongSequence;
import net.sf.ehcache.util.EnterpriseUpdateChecker;
import net.sf.ehcache.util.LongSequence;
import net.sf.ehcache.util.UpdateChecker;
import net.sf.ehcache.writer.writebehind.RestartableWriteBehindQueueManager;
import net.sf.ehcache.writer.writebehind.WriteBehind;

import org.quarorio.ehcachedx.util.Vm;
import org.quarorio.license.LicenseException;
import org.quarorio.license.ehcache.LicenseManager;

public class EnterpriseFeaturesManager implements FeaturesManager {

  /**
   * Static, so every instance in the process shares it; all reads and writes happen inside
   * getOrCreateCacheManagerOffHeapPool while this map is locked, so at most one pool is built for
   * each manager.
   */
  private static final WeakIdentityHashMap<CacheManager, OffHeapPool> OFFHEAP_POOLS = new WeakIdentityHashMap<CacheManager, OffHeapPool>();

  private final EhcacheRestartability restartability;
  private final CacheManager cacheManager;
  /**
   * Stays null unless the off-heap index system property is on; it is handed to the search manager
   * when that is created.
   */
  private final PageSource pageSource;
  /**
   * Stays null while no searchable cache has been built, and startup and dispose skip it in that
   * case; it is only assigned through createStore, which holds this object's lock.
   */
  private volatile LuceneIndexedSearchManager luceneIndexedSearchManager;

  /**
   * Create a new <code>FeaturesManager</code> instance for the cache manager instance provided.
   *
   * @param manager manager instance
   */
  public EnterpriseFeaturesManager(CacheManager manager) {
    this.cacheManager = manager;
    this.restartability = new EhcacheRestartability(manager);
    // Boolean.getBoolean is true only if the system property exists and equals "true", ignoring
    // case; with it on, a manager without its own maxBytesLocalOffHeap fails here, after
    // restartability is already constructed.
    if (Boolean.getBoolean("net.sf.ehcache.search.useOffheapIndex")) {
      if (!manager.getConfiguration().isMaxBytesLocalOffHeapSet()) {
        throw new InvalidConfigurationException("To use offheap search index you must configure a cacheManager level maxBytesLocalOffHeap");
      }
      pageSource = getOrCreateCacheManagerOffHeapPool(manager).getPageSource();
    } else {
      pageSource = null;
    }
  }

  private OffHeapPool getOrCreateCacheManagerOffHeapPool(CacheManager manager) {
    synchronized (OFFHEAP_POOLS) {
      // License usage is verified before the pool is built and committed only after it is stored,
      // so a failed check stores nothing and the next call tries again.
      OffHeapPool pool = OFFHEAP_POOLS.get(manager);
      if (pool == null) {
        HeuristicPoolConfiguration poolConfig = getPoolConfig(manager);
        long size = poolConfig.getMaximumSize();
        LicenseManager.verifyOffHeapUsage(manager, null, size);
        pool = new OffHeapPoolImpl(poolConfig, new OffHeapPoolEvictorImpl());
        OFFHEAP_POOLS.put(manager, pool);
        LicenseManager.commitOffHeapUsage(manager, null, size);
      }
      return pool;
    }
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void startup() {
    // Restartability is started before the search manager is told recovery is complete.
    restartability.startup();

    if (luceneIndexedSearchManager != null) {
      luceneIndexedSearchManager.recoveryComplete();
    }
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void dispose() {
    restartability.shutdown();
    if (luceneIndexedSearchManager != null) {
      luceneIndexedSearchManager.shutdown();
    }
  }

  /**
   * {@inheritDoc}
   */
  public synchronized Store createStore(Cache cache, Pool<PoolableStore> onHeapPool, Pool<PoolableStore> onDiskPool) {
    CacheConfiguration cacheConfig = cache.getCacheConfiguration();

    // Stays 0 for caches without off-heap overflow, which skips both the license check and the
    // later commit.
    long offHeapSize = 0L;
    if (cacheConfig.isOverflowToOffHeap()) {
      // A percentage is resolved against the manager limit, so 25 percent of 1000 bytes gives 250.
      offHeapSize = getOffHeapSize(cache.getCacheConfiguration(), cache.getCacheManager().getConfiguration().getMaxBytesLocalOffHeap());
      try {
        // The license failure is rethrown as a CacheException carrying only its message, before
        // any store is built.
        LicenseManager.verifyOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
      } catch (LicenseException e) {
        throw new CacheException(e.getMessage());
      }
    }

    Store store = basicCreateStore(cache, onHeapPool, onDiskPool);

    // Commit happens only after basicCreateStore returns, so an exception while building the store
    // leaves the usage uncommitted.
    if (offHeapSize > 0) {
      LicenseManager.commitOffHeapUsage(cache.getCacheManager(), cache.getName(), offHeapSize);
    }

    if (cache.isSearchable()) {
      final LongSequence sequence;
      // Restartable caches take their ID sequence from restartability by cache name; every other
      // searchable cache gets a new in-memory AtomicLongSequence.
      if (cacheConfig.getPersistenceConfiguration() != null && cacheConfig.getPersistenceConfiguration().getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
        sequence = restartability.getElementIdSequence(cache.getName());
      } else {
        sequence = new AtomicLongSequence();
      }
      // The ID-assigning wrapper is the outermost layer of the returned store.
      store = new ElementIdAssigningStore(store, sequence);
    }
    return store;
  }

  private Store basicCreateStore(final Cache cache, final Pool<PoolableStore> onHeapPool, final Pool<PoolableStore> onDiskPool) {
    final CacheConfiguration config = cache.getCacheConfiguration();
    PersistenceConfiguration persistence = config.getPersistenceConfiguration();

    // With no persistence configuration, a disk-persistent flag contradicts the setup and raises
    // AssertionError instead of building a store.
    if (persistence == null) {
      if (isDiskPersistent(config)) {
        throw new AssertionError("Configuration is inconsistent");
      } else {
        return createNonPersistentStore(cache, onHeapPool, onDiskPool);
      }
    } else {
      switch (persistence.getStrategy()) {
        case NONE:
          return createNonPersistentStore(cache, onHeapPool, onDiskPool);
        // LOCALTEMPSWAP builds a persistent disk store only when the cache is disk persistent;
        // otherwise it builds the same store as NONE.
        case LOCALTEMPSWAP:
          if (isDiskPersistent(config)) {
            return createPersistentStore(cache, onHeapPool, onDiskPool);
          } else {
            return createNonPersistentStore(cache, onHeapPool, onDiskPool);
          }
        case LOCALRESTARTABLE: {
          boolean synchronousWrites = persistence.getSynchronousWrites();
          return createRestartableStore(cache, onHeapPool, onDiskPool, synchronousWrites);
        }
        // DISTRIBUTED is not built here and fails with AssertionError, as any unlisted strategy
        // does.
        case DISTRIBUTED:
          throw new AssertionError();
        default: throw new AssertionError();
      }
    }
  }

  private static long getOffHeapSize(CacheConfiguration cacheConfig, long cacheManagerOffHeapBytes) {
    if (cacheConfig.isMaxBytesLocalOffHeapPercentageSet()) {
      // Multiplication comes before the integer division, so 999 bytes at 33 percent gives 32967 /
      // 100 = 329.
      return cacheManagerOffHeapBytes * cacheConfig.getMaxBytesLocalOffHeapPercentage() / 100;
    } else {
      return cacheConfig.getMaxBytesLocalOffHeap();
    }
  }

  /**
   * Returns null for caches that are not searchable, and every store factory below then receives
   * null as its search manager.
   */
  private LuceneIndexedSearchManager getOrCreateSearchManager(Cache cache) {
    if (!cache.isSearchable()) {
      return null;
    }
    if (luceneIndexedSearchManager == null) {
      luceneIndexedSearchManager = new LuceneIndexedSearchManager(cacheManager.getDiskStorePathManager(), pageSource);
      luceneIndexedSearchManager.startup();
    }
    return luceneIndexedSearchManager;
  }

  private Store createNonPersistentStore(Cache cache, Pool<PoolableStore> onHeapPool, Pool<PoolableStore> onDiskPool) {
    CacheConfiguration config = cache.getCacheConfiguration();

    // Three layouts: disk overflow gives a DiskBackedOffHeapStore with the disk tier underneath,
    // off-heap-only overflow gives an OnHeapFrontedOffHeapStore over an off-heap authority, and
    // neither gives a heap-only store.
    if (config.isOverflowToDisk()) {
      LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
      if (config.isOverflowToOffHeap()) {
        // The off-heap middle tier is built as a cache with null in place of a search manager;
        // only the disk tier and the outer store get the search manager.
        return new DiskBackedOffHeapStore(new OnHeapFrontedOffHeapStore(config,
                MemoryStore.create(cache, onHeapPool), OffHeapStoreFactory.createCache(cache, getOffHeapPool(cache), null), null),
            OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager), searchManager);
      } else {
        return new DiskBackedOffHeapStore(MemoryStore.create(cache, onHeapPool)
          , OffHeapDiskStoreFactory.create(cache, onDiskPool, searchManager),
              searchManager);
      }
    } else if (config.isOverflowToOffHeap()) {
      LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
      return new OnHeapFrontedOffHeapStore(config, MemoryStore.create(cache, onHeapPool),
          OffHeapStoreFactory.createAuthority(cache, getOffHeapPool(cache), searchManager), searchManager);
    } else {
      return MemoryOnlyStore.create(cache, onHeapPool);
    }
  }

  /**
   * The search manager is fetched up front because every branch here ends in a disk tier.
   */
  private Store createPersistentStore(Cache cache, Pool<PoolableStore> onHeapPool, Pool<PoolableStore> onDiskPool) {
    CacheConfiguration config = cache.getCacheConfiguration();
    LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);

    if (config.isOverflowToOffHeap()) {
      // Same shape as the non-persistent disk case, except that the disk tier comes from
      // createPersistent.
      return new DiskBackedOffHeapStore(new OnHeapFrontedOffHeapStore(config,
        MemoryStore.create(cache, onHeapPool), OffHeapStoreFactory.createCache(cache, getOffHeapPool(cache), null), null),
        OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager), searchManager);
    } else {
      return new DiskBackedOffHeapStore(MemoryStore.create(cache, onHeapPool),
        OffHeapDiskStoreFactory.createPersistent(cache, onDiskPool, searchManager), searchManager);
    }
  }

  private Store createRestartableStore(Cache cache, Pool<PoolableStore> onHeapPool, Pool<PoolableStore> onDiskPool, boolean synchronousWrites) {
    CacheConfiguration config = cache.getCacheConfiguration();
    // A transactional restartable cache needs a persistent transaction ID factory; only an
    // explicit FALSE is rejected, so a null answer from isPersistent passes.
    if (!CacheConfiguration.TransactionalMode.OFF.equals(config.getTransactionalMode())) {
      Boolean persistentTxns = cache.getCacheManager().getOrCreateTransactionIDFactory().isPersistent();
      if (Boolean.FALSE.equals(persistentTxns)) {
        throw new InvalidConfigurationException("Transactions system is already bootstrapped as non-persistent - cannot add a restartable cache");
      }
    }

    if (config.isOverflowToDisk()) {
      LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
      if (config.isOverflowToOffHeap()) {
        // The restartable disk tier gets the restartability helper and the synchronous-writes
        // flag; the off-heap tier above it is an ordinary cache.
        return new DiskBackedOffHeapStore(new OnHeapFrontedOffHeapStore(config,
          MemoryStore.create(cache, onHeapPool), OffHeapStoreFactory.createCache(cache, getOffHeapPool(cache), null), null),
            OffHeapDiskStoreFactory.createRestartable(restartability, cache, onDiskPool, synchronousWrites, searchManager),
            searchManager);
      } else {
        return new DiskBackedOffHeapStore(MemoryStore.create(cache, onHeapPool),
          OffHeapDiskStoreFactory.createRestartable(restartability, cache, onDiskPool, synchronousWrites, searchManager),
            searchManager);
      }
    } else if (config.isOverflowToOffHeap()) {
      LuceneIndexedSearchManager searchManager = getOrCreateSearchManager(cache);
      // Without disk overflow, the off-heap tier itself becomes the restartable authority and
      // takes the synchronous-writes flag.
      return new OnHeapFrontedOffHeapStore(config, MemoryStore.create(cache, onHeapPool),
        OffHeapStoreFactory.createRestartableAuthority(restartability, cache, getOffHeapPool(cache), searchManager, synchronousWrites), searchManager);
    } else {
      // Heap-only restartable caches still go through restartability.
      return RestartableHeapOnlyStore.create(restartability, synchronousWrites, cache, onHeapPool);
    }
  }

  public static long getMaxBytesAllocatable() {
    // The allocatable amount is the smaller of the JVM's direct memory limit and the licensed
    // off-heap total.
    return Math.min(Vm.maxDirectMemory(), LicenseManager.getEhcacheOffHeapTotalSizeLimit());
  }

  private OffHeapPool getOffHeapPool(Cache cache) {
    // A cache with a positive byte size of its own gets null here, and the manager pool is not
    // created for it; otherwise the manager's shared pool is created or reused.
    if (cache.getCacheConfiguration().getMaxBytesLocalOffHeap() > 0) {
      return null;
    }
    return getOrCreateCacheManagerOffHeapPool(cache.getCacheManager());
  }

  private HeuristicPoolConfiguration getPoolConfig(CacheManager manager) {
    // The pool gets the bytes left after the per-cache allocations, along with how many caches
    // will share them.
    return new HeuristicPoolConfiguration(manager.getName(), calculateCacheManagerFreeMaxBytesLocalOffHeap(manager), calculateCacheCountSharingCacheManagerOffHeapPool(manager));
  }

  private static long calculateCacheManagerFreeMaxBytesLocalOffHeap(CacheManager manager) {
    Map<String, CacheConfiguration> cacheConfigurations = manager.getConfiguration().getCacheConfigurations();
    long totalCacheSpecificMemory = 0;
    // Every configured cache is counted, with percentages resolved against the manager limit: a
    // 1000-byte manager with caches of 25 percent and 100 bytes leaves 1000 - 250 - 100 = 650.
    for (CacheConfiguration cacheConfig : cacheConfigurations.values()) {
      totalCacheSpecificMemory += getOffHeapSize(cacheConfig, manager.getConfiguration().getMaxBytesLocalOffHeap());
    }
    return manager.getConfiguration().getMaxBytesLocalOffHeap() - totalCacheSpecificMemory;
  }

  private static int calculateCacheCountSharingCacheManagerOffHeapPool(CacheManager manager) {
    Map<String, CacheConfiguration> cacheConfigurations = manager.getConfiguration().getCacheConfigurations();
    int count = 0;
    // Given one off-heap cache at 20 percent, one off-heap cache with no size and one heap-only
    // cache, the count is 1.
    for (Iterator<Map.Entry<String, CacheConfiguration>> iterator = cacheConfigurations.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, CacheConfiguration> entry = iterator.next();
      // Only off-heap caches with neither a percentage nor a byte size of their own share the pool.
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
   * {@inheritDoc}
   */
  public WriteBehind createWriteBehind(Cache cache) {
    // Every cache gets the restartable queue manager bound to restartability, whatever its
    // persistence strategy.
    return new RestartableWriteBehindQueueManager(cache.getCacheConfiguration(), restartability);
  }

  /**
   * {@inheritDoc}
   */
  public TransactionIDFactory createTransactionIDFactory() {
    // Once restartability is bootstrapped, its own factory is returned; before that, a plain
    // TransactionIDFactoryImpl is created.
    if (restartability.bootstrapped()) {
      return restartability.getTransactionIDFactory();
    } else {
      return new TransactionIDFactoryImpl();
    }
  }

  /**
   * {@inheritDoc}
   */
  public SoftLockManager createSoftLockManager(Ehcache cache, SoftLockFactory lockFactory) {
    // The strategy test matches the one in createStore, so restartable caches get soft locks
    // backed by restartability and all others get the plain manager.
    if (cache.getCacheConfiguration().getPersistenceConfiguration() != null
        && cache.getCacheConfiguration().getPersistenceConfiguration().getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
      return new RestartableSoftLockManager(cache.getName(), lockFactory, restartability);
    } else {
      return new SoftLockManagerImpl(cache.getName(), lockFactory);
    }
  }

  /**
   * {@inheritDoc}
   */
  public UpdateChecker createUpdateChecker() {
    // The checker is bound to this instance's cache manager.
    return new EnterpriseUpdateChecker(cacheManager);
  }

}
