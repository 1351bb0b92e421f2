/*
 * Builds the off-heap maps behind a cache's authoritative store, its off-heap caching tier and its
 * restartable store. Each map is assembled the same way: a page source, key and element
 * portabilities, a storage engine factory, a segment factory and finally a concurrent clock cache.
 * The public create methods pass their store a BackingMapFactory callback, so the map is built
 * only when that store calls create with itself and its pool participant. The callback takes the
 * pooled path when an OffHeapPool is given, and a private page source sized by a
 * HeuristicConfiguration otherwise. Restartable variants wrap the storage engine with the
 * restartability store and register the finished map as a stripe.
 */
package net.sf.ehcache.store.offheap;

import com.symelia.offheapstore.storage.restartable.LinkedNode;
import com.symelia.offheapstore.storage.restartable.LinkedNodePortability;
import com.symelia.offheapstore.storage.restartable.RestartableStorageEngine;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheOperationOutcomes;
import net.sf.ehcache.CacheOperationOutcomes.EvictionOutcome;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.statistics.StatisticBuilder;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.cachingtier.CachingTierEvictionListener;
import net.sf.ehcache.store.offheap.cachingtier.CachingTierPooledSegmentFactory;
import net.sf.ehcache.store.offheap.cachingtier.OffHeapCachingTier;
import net.sf.ehcache.store.offheap.configuration.AdvancedConfigPropertyParser;
import net.sf.ehcache.store.offheap.configuration.HeuristicConfiguration;
import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;
import net.sf.ehcache.store.offheap.factories.EhcachePooledSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.store.restartability.EhcacheOffHeapObjectManagerStripe;
import net.sf.ehcache.store.restartability.EhcacheRestartability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.symelia.offheapstore.buffersource.BufferSource;
import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.buffersource.TimingBufferSource;
import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.PointerSize;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.util.Factory;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * Holds only static members, so callers never need an instance.
 */
public final class OffHeapStoreFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapStoreFactory.class);

  /**
   * Default slow-allocation threshold in milliseconds, passed to TimingBufferSource unless the
   * property named below overrides it.
   */
  private static final long SLOW_DELAY = 3000L;
  private static final String SLOW_DELAY_PROPERTY = "slowAllocationDelay";
  /**
   * Default critical-allocation threshold in milliseconds, ten times the slow default; the
   * property below can override it per cache or globally.
   */
  private static final long CRITICAL_DELAY = 30000L;
  private static final String CRITICAL_DELAY_PROPERTY = "criticalAllocationDelay";
  /**
   * Default for the halt flag handed to TimingBufferSource together with the critical threshold.
   */
  private static final boolean HALT_ON_CRITICAL_DELAY = true;
  private static final String HALT_ON_CRITICAL_DELAY_PROPERTY = "haltOnCriticalAllocationDelay";

  /**
   * Private so the class cannot be instantiated.
   */
  private OffHeapStoreFactory() {
  }

  /**
   * Returns the store at once, but its backing map is built only later, when the store calls the
   * callback's create with itself and its participant.
   */
  public static OffHeapStore createAuthority(final Cache cache, final OffHeapPool offHeapPool, final LuceneIndexedSearchManager searchManager) {
    return new OffHeapStore(new BackingMapFactory<EhcacheConcurrentOffHeapClockCache, OffHeapStore>() {

      @Override
      public EhcacheConcurrentOffHeapClockCache create(OffHeapStore store, OffHeapPoolParticipant participant) {
        // Configuration is read inside the callback, so it reflects the cache as it stands when
        // the store builds its map, not when this factory method ran.
        CacheConfiguration config = cache.getCacheConfiguration();
        // The observer is built against the store handed to create, so eviction statistics are
        // attached to that store under the name "eviction".
        @SuppressWarnings("unchecked")
        OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver = StatisticBuilder.operation(CacheOperationOutcomes.EvictionOutcome.class).of(store).named("eviction").build();

        // With a pool, sizing comes from the pool's shared configuration; without one, a heuristic
        // derives sizes from the cache name and its maxBytesLocalOffHeap.
        if (offHeapPool != null) {
          return createPooledBackingMap(offHeapPool, participant, cache.getCacheEventNotificationService(), evictionObserver, config,
                  searchManager);
        } else {
          // The heuristic configuration supplies the maximum size, chunk sizes, page size, table
          // size and concurrency that createBackingMap reads.
          return createBackingMap(cache.getCacheEventNotificationService(), evictionObserver,
                  new HeuristicConfiguration(cache.getName(), config.getMaxBytesLocalOffHeap()), config, searchManager);
        }
      }
    }, cache, offHeapPool, searchManager);
  }

  /**
   * One eviction listener is created per call and shared by the map built in the callback and the
   * tier, which receives the listener's listener list.
   */
  public static OffHeapCachingTier createCachingTier(final Cache cache, final OffHeapPool offHeapPool, OnHeapCachingTier onHeapCache) {
    // The listener's constructor is raw, so the assignment needs the unchecked and rawtypes
    // suppression.
    @SuppressWarnings({"unchecked", "rawtypes"})
    CachingTierEvictionListener<Serializable, Element> cachingTierEvictionListener = new CachingTierEvictionListener();

    return new OffHeapCachingTier<Serializable, Element>(onHeapCache, new BackingMapFactory<ConcurrentOffHeapClockCache<Serializable, Element>, OffHeapCachingTier<Serializable, Element>>() {

      @Override
      public ConcurrentOffHeapClockCache<Serializable, Element> create(OffHeapCachingTier<Serializable, Element> store, OffHeapPoolParticipant participant) {
        CacheConfiguration cacheConfig = cache.getCacheConfiguration();

        if (offHeapPool != null) {
          // Pooled path: storage draws pages from the pool's page source, so this tier competes
          // for the same budget as other pool participants.
          OffHeapConfiguration config = offHeapPool.getPoolConfiguration();

          Portability<Serializable> keyPortability = new EhcacheKeyPortability(cacheConfig);
          Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);

          Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, offHeapPool.getPageSource(), config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
          // The segment factory receives both the participant and the pool, together with the
          // shared eviction listener, so segments can account to the pool.
          CachingTierPooledSegmentFactory segmentFactory = new CachingTierPooledSegmentFactory(offHeapPool.getPageSource(), storageEngineFactory, cachingTierEvictionListener, config.getInitialSegmentTableSize(), participant, offHeapPool);

          // Raw constructor call; the segment count setting comes from the pool configuration's
          // concurrency.
          return new ConcurrentOffHeapClockCache(segmentFactory, config.getConcurrency());
        } else {
          // Unpooled path: sizing is derived from this cache's name and maxBytesLocalOffHeap
          // instead of a shared pool.
          HeuristicConfiguration config = new HeuristicConfiguration(cache.getName(), cacheConfig.getMaxBytesLocalOffHeap());

          // The page source is private to this tier, built over a buffer source that times
          // allocations using this cache's property overrides.
          PageSource source = new UpfrontAllocatingPageSource(getBufferSource(cacheConfig.getName()), config.getMaximumSize(), config.getMaximumChunkSize(), config.getMinimumChunkSize());

          Portability<Serializable> keyPortability = new EhcacheKeyPortability(cacheConfig);
          Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);

          Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, source, config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);

          // This constructor takes the page source directly and no concurrency value, and unlike
          // the authority paths no search manager or pinning flag is applied.
          return new ConcurrentOffHeapClockCache(source, storageEngineFactory, cachingTierEvictionListener);
        }
      }
    }, cachingTierEvictionListener.getListeners(), offHeapPool);
  }

  /**
   * Same deferred construction as createAuthority, but the store is a RestartableOffheapStore and
   * the callback builds restartable maps.
   */
  public static OffHeapStore createRestartableAuthority(final EhcacheRestartability restartability, final Cache cache, final OffHeapPool offHeapPool, final LuceneIndexedSearchManager searchManager, final boolean synchronousWrites) {
    return new RestartableOffheapStore(new BackingMapFactory<EhcacheConcurrentOffHeapClockCache, OffHeapStore>() {

      @Override
      public EhcacheConcurrentOffHeapClockCache create(OffHeapStore store, OffHeapPoolParticipant participant) {
        // The cache manager configuration is needed later, when the finished map is registered as
        // a restartability stripe.
        Configuration config = cache.getCacheManager().getConfiguration();
        CacheConfiguration cacheConfig = cache.getCacheConfiguration();
        @SuppressWarnings("unchecked")
        OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver = StatisticBuilder.operation(CacheOperationOutcomes.EvictionOutcome.class).of(store).named("eviction").build();

        if (offHeapPool != null) {
          return createRestartablePooledBackingMap(restartability, offHeapPool, store, participant, cache.getCacheEventNotificationService(), evictionObserver,
                  config, cacheConfig, synchronousWrites, searchManager);
        } else {
          return createRestartableBackingMap(restartability, store, cache.getCacheEventNotificationService(), evictionObserver,
                  new HeuristicConfiguration(cache.getName(), cacheConfig.getMaxBytesLocalOffHeap()), config, cacheConfig, synchronousWrites, searchManager);
        }
      }
    }, cache, offHeapPool, searchManager, synchronousWrites, restartability);
  }

  /**
   * Steps run in order: page source, portabilities, storage engine factory, optional search
   * wrapping, segment factory, then the map itself.
   */
  public static EhcacheConcurrentOffHeapClockCache createBackingMap(RegisteredEventListeners evictionListener,  OperationObserver<EvictionOutcome> evictionObserver, OffHeapConfiguration config, CacheConfiguration cacheConfig, LuceneIndexedSearchManager searchManager) {

    LOGGER.info("Creating Off-Heap Area Using Config\n {}", config);

    // Each call creates its own page source, so maps built here never share off-heap pages with
    // one another.
    PageSource source = new UpfrontAllocatingPageSource(getBufferSource(cacheConfig.getName()), config.getMaximumSize(), config.getMaximumChunkSize(), config.getMinimumChunkSize());

    Portability<Serializable> keyPortability = new EhcacheKeyPortability(cacheConfig);
    Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);

    Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, source, config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
    // Any existing search data for this cache name is destroyed before wrapping, so the new empty
    // map does not start alongside entries from an earlier index.
    if (searchManager != null) {
      searchManager.destroy(cacheConfig.getName());
      // The wrapped factory lets the search manager listen to the storage engines it creates; the
      // key portability is passed so it can handle stored keys.
      storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
    }
    // The pinned flag from determineCachePinned is fixed when the segment factory is built.
    Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcacheSegmentFactory(evictionListener, evictionObserver, source, storageEngineFactory, config.getInitialSegmentTableSize(), determineCachePinned(cacheConfig));

    return new EhcacheConcurrentOffHeapClockCache(segmentFactory, config.getConcurrency());
  }

  /**
   * Unlike createBackingMap, no page source is created and nothing is logged; all sizing comes
   * from the pool configuration.
   */
  public static EhcacheConcurrentOffHeapClockCache createPooledBackingMap(OffHeapPool pool, OffHeapPoolParticipant owner, RegisteredEventListeners evictionListener, OperationObserver<EvictionOutcome> evictionObserver, CacheConfiguration cacheConfig, LuceneIndexedSearchManager searchManager) {
    OffHeapConfiguration config = pool.getPoolConfiguration();
    Portability<Serializable> keyPortability = new EhcacheKeyPortability(cacheConfig);
    Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);
    Factory<OffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, pool.getPageSource(), config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
    if (searchManager != null) {
      searchManager.destroy(cacheConfig.getName());
      storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
    }
    // The pool and the owning participant are handed to the segment factory so that segment
    // storage is drawn against the shared pool.
    Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcachePooledSegmentFactory(pool, owner, evictionListener, evictionObserver, pool.getPageSource(), storageEngineFactory, config.getInitialSegmentTableSize(), determineCachePinned(cacheConfig));

    return new EhcacheConcurrentOffHeapClockCache(segmentFactory, config.getConcurrency());
  }

  public static EhcacheConcurrentOffHeapClockCache createRestartableBackingMap(EhcacheRestartability restartability, OffHeapStore owner, RegisteredEventListeners evictionListener,  OperationObserver<EvictionOutcome> evictionObserver, OffHeapConfiguration offHeapConfig, Configuration config, CacheConfiguration cacheConfig, boolean synchronousWrites, LuceneIndexedSearchManager searchManager) {
    // The same identifier keys both the restartable storage engine and the stripe registered
    // below, so the two refer to the same cache by name.
    ByteBuffer identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());

    LOGGER.info("Creating Off-Heap Area Using Config\n {}", offHeapConfig);

    PageSource source = new UpfrontAllocatingPageSource(getBufferSource(cacheConfig.getName()), offHeapConfig.getMaximumSize(), offHeapConfig.getMaximumChunkSize(), offHeapConfig.getMinimumChunkSize());

    // Both portabilities are built on the restartability's serializable portability, unlike the
    // non-restartable paths, where the key portability is built from the cache configuration.
    SerializablePortability restartablePortability = restartability.getRestartablePortability();
    Portability<Serializable> keyPortability = new EhcacheKeyPortability(restartablePortability);
    Portability<Element> elementPortability = new EhcacheElementPortability(restartablePortability, cacheConfig);

    // The delegate engine stores each element wrapped in a LinkedNode; the restartable engine
    // built next exposes plain Serializable keys and Element values.
    Factory<OffHeapBufferStorageEngine<Serializable, LinkedNode<Element>>> delegateFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, source, offHeapConfig.getSegmentDataPageSize(), keyPortability, new LinkedNodePortability<Element>(elementPortability), false, true);

    // synchronousWrites is passed through unchanged to the restartable engine factory.
    Factory<? extends RestartableStorageEngine<?, ?, Serializable, Element>> storageEngineFactory = RestartableStorageEngine.createFactory(identifier, restartability.getCacheStore(), delegateFactory, synchronousWrites);
    if (searchManager != null) {
      // Restartable maps keep the cache's index data: a replay after a clean shutdown is not
      // indexed again.
      searchManager.destroy(cacheConfig.getName(), true);
      // Wrapping goes around the restartable engine, not the delegate, so the search listener sees
      // keys and Elements rather than LinkedNode values.
      storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
    }
    Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcacheSegmentFactory(evictionListener, evictionObserver, source, storageEngineFactory, offHeapConfig.getInitialSegmentTableSize(), determineCachePinned(cacheConfig));

    // The map must exist before registration because the stripe holds a reference to it.
    EhcacheConcurrentOffHeapClockCache cache = new EhcacheConcurrentOffHeapClockCache(segmentFactory, offHeapConfig.getConcurrency());

    // Registration uses the owning store, the map and the identifier created at the start, so each
    // restartable map is registered once, as it is built.
    restartability.registerCacheStripe(config, cacheConfig, new EhcacheOffHeapObjectManagerStripe(identifier, owner, cache));

    return cache;
  }

  /**
   * Same as createRestartableBackingMap but backed by the pool's page source; the owner store goes
   * to the stripe while the participant goes to the segment factory.
   */
  public static EhcacheConcurrentOffHeapClockCache createRestartablePooledBackingMap(EhcacheRestartability restartability, OffHeapPool pool, OffHeapStore owner, OffHeapPoolParticipant participant, RegisteredEventListeners evictionListener, OperationObserver<EvictionOutcome> evictionObserver, Configuration config, CacheConfiguration cacheConfig, boolean synchronousWrites, LuceneIndexedSearchManager searchManager) {
    ByteBuffer identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());
    EhcacheRestartability.getCachePinningIdentifier(cacheConfig.getName());

    OffHeapConfiguration offHeapConfig = pool.getPoolConfiguration();

    SerializablePortability restartablePortability = restartability.getRestartablePortability();
    Portability<Serializable> keyPortability = new EhcacheKeyPortability(restartablePortability);
    Portability<Element> elementPortability = new EhcacheElementPortability(restartablePortability, cacheConfig);

    Factory<OffHeapBufferStorageEngine<Serializable, LinkedNode<Element>>> delegateFactory = OffHeapBufferStorageEngine.createFactory(PointerSize.INT, pool.getPageSource(), offHeapConfig.getSegmentDataPageSize(), keyPortability, new LinkedNodePortability<Element>(elementPortability), false, true);

    Factory<? extends RestartableStorageEngine<?, ?, Serializable, Element>> storageEngineFactory = RestartableStorageEngine.createFactory(identifier, restartability.getCacheStore(), delegateFactory, synchronousWrites);
    if (searchManager != null) {
      // As in the unpooled restartable path, destroy is called with true, unlike the plain destroy
      // used by the non-restartable paths.
      searchManager.destroy(cacheConfig.getName(), true);
      storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
    }
    Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcachePooledSegmentFactory(pool, participant, evictionListener, evictionObserver, pool.getPageSource(), storageEngineFactory, offHeapConfig.getInitialSegmentTableSize(), determineCachePinned(cacheConfig));

    EhcacheConcurrentOffHeapClockCache cache = new EhcacheConcurrentOffHeapClockCache(segmentFactory, offHeapConfig.getConcurrency());

    // Registered only after the map is fully built, as in the unpooled restartable path.
    restartability.registerCacheStripe(config, cacheConfig, new EhcacheOffHeapObjectManagerStripe(identifier, owner, cache));

    return cache;
  }

  /**
   * Each value is looked up for this cache name and falls back to the constant default; with no
   * properties set the result is 3000 ms slow, 30000 ms critical and halt true.
   */
  public static BufferSource getBufferSource(String cacheName) {
    long slowDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(SLOW_DELAY_PROPERTY, cacheName, SLOW_DELAY);
    long critDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(CRITICAL_DELAY_PROPERTY, cacheName, CRITICAL_DELAY);
    boolean haltOnCrit = AdvancedConfigPropertyParser.getAdvancedBooleanConfigProperty(HALT_ON_CRITICAL_DELAY_PROPERTY, cacheName, HALT_ON_CRITICAL_DELAY);

    return new TimingBufferSource(new OffHeapBufferSource(), slowDelay, TimeUnit.MILLISECONDS, critDelay, TimeUnit.MILLISECONDS, haltOnCrit);
  }

  /**
   * Same as the per-cache variant but reads only the property names without a cache name, so no
   * per-cache override applies.
   */
  public static BufferSource getBufferSource() {
    long slowDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(SLOW_DELAY_PROPERTY, SLOW_DELAY);
    long critDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(CRITICAL_DELAY_PROPERTY, CRITICAL_DELAY);
    boolean haltOnCrit = AdvancedConfigPropertyParser.getAdvancedBooleanConfigProperty(HALT_ON_CRITICAL_DELAY_PROPERTY, HALT_ON_CRITICAL_DELAY);

    return new TimingBufferSource(new OffHeapBufferSource(), slowDelay, TimeUnit.MILLISECONDS, critDelay, TimeUnit.MILLISECONDS, haltOnCrit);
  }

  /**
   * Entries are pinned only for in-cache pinning when the cache does not overflow to disk.
   */
  protected static boolean determineCachePinned(CacheConfiguration cacheConfiguration) {
    // A cache with no pinning configuration is never pinned.
    PinningConfiguration pinningConfiguration = cacheConfiguration.getPinningConfiguration();

    if (pinningConfiguration == null) {
      return false;
    }

    // Worked cases: INCACHE with overflowToDisk false gives true; INCACHE with overflowToDisk true
    // gives false; LOCALMEMORY always gives false.
    switch (pinningConfiguration.getStore()) {
      case LOCALMEMORY:
        return false;
      case INCACHE:
        return !cacheConfiguration.isOverflowToDisk();
      default:
        // Any other store value is rejected rather than treated as unpinned.
        throw new IllegalArgumentException();
    }
  }
}
