/*
 * Builds off-heap stores for a cache by giving each store a BackingMapFactory callback, which the
 * store invokes with itself to assemble its backing map. The assembly runs the same way in every
 * builder: pick a page source, wrap keys and elements in portabilities, make a storage engine
 * factory (optionally wrapped by the search manager), make a segment factory, then make the
 * concurrent clock cache. The page source is either a new upfront-allocating one or the pool's
 * shared one. Restartable maps wrap a delegate engine in one that records changes in the
 * restartability's cache store, and they register two stripes that point at the finished map.
 * Buffer sources time each allocation, with delays read per cache from advanced configuration
 * properties.
 */
package net.sf.ehcache.store.offheap;

import com.symelia.offheapstore.buffersource.BufferSource;
import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.buffersource.TimingBufferSource;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;
import com.symelia.offheapstore.pinning.PinnableOffHeapBufferStorageEngine;
import com.symelia.offheapstore.pinning.PinnableSegment;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.storage.restartable.LinkedNode;
import com.symelia.offheapstore.storage.restartable.LinkedNodePortability;
import com.symelia.offheapstore.storage.restartable.OffHeapObjectManagerPinnedKeysStripe;
import com.symelia.offheapstore.storage.restartable.RestartablePinnableDelegateOffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.restartable.RestartablePinnableStorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.offheap.configuration.AdvancedConfigPropertyParser;
import net.sf.ehcache.store.offheap.configuration.HeuristicConfiguration;
import net.sf.ehcache.store.offheap.configuration.OffHeapConfiguration;
import net.sf.ehcache.store.offheap.factories.EhcachePooledSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.store.restartability.EhcacheObjectManagerStripe;
import net.sf.ehcache.store.restartability.EhcacheRestartability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory methods for wiring OffHeapStores
 *
 */
public final class OffHeapStoreFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapStoreFactory.class);

    /**
     * Fallback for the slowAllocationDelay property when it is not configured, in milliseconds
     * because getBufferSource pairs it with TimeUnit.MILLISECONDS.
     */
    private static final long SLOW_DELAY = 3000;
    private static final String SLOW_DELAY_PROPERTY = "slowAllocationDelay";

    /**
     * Fallback for criticalAllocationDelay, also in milliseconds, so 30000 is thirty seconds, ten
     * times the slow delay.
     */
    private static final long CRITICAL_DELAY = 30000;
    private static final String CRITICAL_DELAY_PROPERTY = "criticalAllocationDelay";

    /**
     * Fallback for haltOnCriticalAllocationDelay, handed to TimingBufferSource together with the
     * critical delay.
     */
    private static final boolean HALT_ON_CRITICAL_DELAY = true;
    private static final String HALT_ON_CRITICAL_DELAY_PROPERTY = "haltOnCriticalAllocationDelay";

    /**
     * Only static methods are exposed, so no instance is ever created.
     */
    private OffHeapStoreFactory() {
        //static factory
    }

    /**
     * Create a new OffHeapStore for the {@link net.sf.ehcache.Cache Cache}
     *
     * @param cache cache the store is for
     * @param offHeapPool pool to back the store, may be {@code null}
     * @param searchManager search manager for store
     * @return a new store
     */
    public static OffHeapStore createCache(final Cache cache, final OffHeapPool offHeapPool, final LuceneIndexedSearchManager searchManager) {

        // The backing map is not built here. The anonymous factory is stored by OffHeapStore,
        // which passes itself to create, so the pooled path can hand that store to the pool
        // segment factory as owner. The cache configuration is read at that moment, not when
        // createCache runs.
        return new OffHeapStore(new BackingMapFactory() {
            @Override
            public EhcacheConcurrentOffHeapClockCache create(OffHeapStore store) {

                CacheConfiguration config = cache.getCacheConfiguration();
                // With no pool, the map gets its own page source, sized by a
                // HeuristicConfiguration derived from the cache name and maxBytesLocalOffHeap.
                // With a pool, it shares the pool's page source and configuration. The plain store
                // passes notifyEviction false.
                if (offHeapPool != null) {
                    return OffHeapStoreFactory.createPooledBackingMap(offHeapPool, store, cache.getCacheEventNotificationService(), config, searchManager, false);
                } else {
                    return OffHeapStoreFactory.createBackingMap(cache.getCacheEventNotificationService(), new HeuristicConfiguration(cache.getName(), config.getMaxBytesLocalOffHeap()), config, searchManager, false);
                }
            }
        }, cache, offHeapPool, searchManager);
    }

    /**
     * Create a new OffHeapStore authority for the {@link net.sf.ehcache.Cache Cache}
     * @param cache cache the authority store is for
     * @param offHeapPool pool to back the store, may be {@code null}
     * @param searchManager search manager for store
     * @return a new authority store
     */
    public static OffHeapStore createAuthority(final Cache cache, final OffHeapPool offHeapPool, final LuceneIndexedSearchManager searchManager) {

        // Same wiring as createCache, except the store is a NotifyingOffHeapStore and both
        // branches pass notifyEviction true to the segment factory.
        return new NotifyingOffHeapStore(new BackingMapFactory() {
            @Override
            public EhcacheConcurrentOffHeapClockCache create(OffHeapStore store) {
                CacheConfiguration config = cache.getCacheConfiguration();
                if (offHeapPool != null) {
                    return OffHeapStoreFactory.createPooledBackingMap(offHeapPool, store, cache.getCacheEventNotificationService(), config, searchManager, true);
                } else {
                    return OffHeapStoreFactory.createBackingMap(cache.getCacheEventNotificationService(), new HeuristicConfiguration(cache.getName(), config.getMaxBytesLocalOffHeap()), config, searchManager, true);
                }
            }
        }, cache, offHeapPool, searchManager);
    }

    /**
     * Create a new restartable offheap store.
     *
     * @param restartability the EhcacheRestartability used by this store.
     * @param cache cache the store is for.
     * @param offHeapPool pool backing the store, may be {@code null}.
     * @param searchManager search manager for the store.
     * @param synchronousWrites whether or not writes should be synchronous.
     * @return a new store
     */
    public static OffHeapStore createRestartableAuthority(final EhcacheRestartability restartability, final Cache cache, final OffHeapPool offHeapPool, final LuceneIndexedSearchManager searchManager, final boolean synchronousWrites) {
        // The store receives synchronousWrites and restartability as well, so its puts run inside
        // cache store transactions. The map builders it calls take no notifyEviction argument and
        // always pass true to the segment factory.
        return new RestartableOffheapStore(new BackingMapFactory() {
            @Override
            public EhcacheConcurrentOffHeapClockCache create(OffHeapStore store) {

                // The cache manager's Configuration is needed only so the restartable builders can
                // register their stripes, so the cache must already belong to a manager when
                // create runs.
                Configuration config = cache.getCacheManager().getConfiguration();
                CacheConfiguration cacheConfig = cache.getCacheConfiguration();
                if (offHeapPool != null) {
                    return OffHeapStoreFactory.createRestartablePooledBackingMap(restartability, offHeapPool, store, cache.getCacheEventNotificationService(), config, cacheConfig, synchronousWrites, searchManager);
                } else {
                    return OffHeapStoreFactory.createRestartableBackingMap(restartability, store, cache.getCacheEventNotificationService(), new HeuristicConfiguration(cache.getName(), cacheConfig.getMaxBytesLocalOffHeap()), config, cacheConfig, synchronousWrites, searchManager);
                }
            }
        }, cache, offHeapPool, searchManager, synchronousWrites, restartability);
    }

    /**
     * Builds an unpooled, non-restartable map whose capacity and chunk sizes come entirely from
     * config. The page source created here is used both by the storage engines and by the segment
     * factory.
     */
    public static EhcacheConcurrentOffHeapClockCache createBackingMap(RegisteredEventListeners evictionListener, OffHeapConfiguration config, CacheConfiguration cacheConfig, LuceneIndexedSearchManager searchManager, boolean notifyEviction) {
        LOGGER.info("Creating Off-Heap Area Using Config\n {}", config);
        // The buffer source is looked up by cache name, so per-cache allocation delay properties
        // apply to this area.
        PageSource source = new UpfrontAllocatingPageSource(getBufferSource(cacheConfig.getName()), config.getMaximumSize(), config.getMaximumChunkSize(), config.getMinimumChunkSize());
        Portability<Serializable> keyPortability = new EhcacheKeyPortability();
        Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);
        Factory<PinnableOffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory
                = PinnableOffHeapBufferStorageEngine.createFactory(source, config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
        // The search manager replaces the factory rather than decorating each engine later. This
        // must happen before the segment factory is built, because that factory captures whichever
        // storage engine factory it is given.
        if (searchManager != null) {
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }
        Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory
                = new EhcacheSegmentFactory(evictionListener, source, storageEngineFactory, config.getInitialSegmentTableSize(), determineCachePinned(cacheConfig), notifyEviction);
        // Segments are produced lazily from segmentFactory, with the concurrency level taken from
        // the same OffHeapConfiguration that sized the page source.
        return new EhcacheConcurrentOffHeapClockCache(segmentFactory, config.getConcurrency());
    }

    /**
     * Unlike createBackingMap, nothing is allocated here: sizes come from the pool's
     * configuration, and engines and segments draw pages from the pool's single page source. The
     * pool and the owning store are both given to the pooled segment factory.
     */
    public static EhcacheConcurrentOffHeapClockCache createPooledBackingMap(OffHeapPool pool, OffHeapPoolableStore owner, RegisteredEventListeners evictionListener, CacheConfiguration cacheConfig, LuceneIndexedSearchManager searchManager, boolean notifyEviction) {
        OffHeapConfiguration config = pool.getPoolConfiguration();
        Portability<Serializable> keyPortability = new EhcacheKeyPortability();
        Portability<Element> elementPortability = new EhcacheElementPortability(cacheConfig);
        Factory<PinnableOffHeapBufferStorageEngine<Serializable, Element>> storageEngineFactory
                = PinnableOffHeapBufferStorageEngine.createFactory(pool.getPageSource(), config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
        if (searchManager != null) {
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }
        Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory
                = new EhcachePooledSegmentFactory(pool, owner, evictionListener, pool.getPageSource(), storageEngineFactory, config.getInitialSegmentTableSize(), determineCachePinned(cacheConfig), notifyEviction);
        return new EhcacheConcurrentOffHeapClockCache(segmentFactory, config.getConcurrency());
    }

    /**
     * Creates a {@link EhcacheConcurrentOffHeapClockCache} which is restartable.
     *
     * @param restartability the EhcacheRestartability used by this store.
     * @param owner the offheap store which will use this backing map.
     * @param evictionListener the cache eviction observers.
     * @param offHeapConfig the OffHeapConfiguration for the backing map.
     * @param config the configuration for the EhcacheManager which owns the cache used by this
     * backing map and the offheap store.
     * @param cacheConfig the cache configuration for the cache which holds the offheap store and backing map.
     * @param synchronousWrites whether or not writes should be synchronous.
     * @param searchManager search manager for the store, may be {@code null}
     * @return the new restartable backing map
     */
    public static EhcacheConcurrentOffHeapClockCache createRestartableBackingMap(EhcacheRestartability restartability, OffHeapStore owner, RegisteredEventListeners evictionListener, OffHeapConfiguration offHeapConfig, Configuration config, CacheConfiguration cacheConfig, boolean synchronousWrites, LuceneIndexedSearchManager searchManager) {
        // Both identifiers are derived from the cache name. Each is passed to the storage engine
        // factory and again to the stripe it names below, so the stripes line up with the data the
        // engines record.
        ByteBuffer identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());
        ByteBuffer pinnedIdentifier = EhcacheRestartability.getCachePinningIdentifier(cacheConfig.getName());
        LOGGER.info("Creating Off-Heap Area Using Config\n {}", offHeapConfig);
        PageSource source = new UpfrontAllocatingPageSource(getBufferSource(cacheConfig.getName()), offHeapConfig.getMaximumSize(), offHeapConfig.getMaximumChunkSize(), offHeapConfig.getMinimumChunkSize());
        // Keys and elements are serialized through the restartability's shared portability, not
        // the default one used by the non-restartable builders.
        SerializablePortability restartablePortability = restartability.getRestartablePortability();
        Portability<Serializable> keyPortability = new EhcacheKeyPortability(restartablePortability);
        Portability<Element> elementPortability = new EhcacheElementPortability(restartablePortability, cacheConfig);
        // Off-heap values are stored as LinkedNode wrappers around elements. The delegate engine
        // holds those bytes, while the outer RestartablePinnableStorageEngine exposes plain
        // Element values and writes changes to the restartability cache store, synchronously when
        // synchronousWrites is true.
        Factory<RestartablePinnableDelegateOffHeapBufferStorageEngine<Serializable, LinkedNode<Element>>> delegateFactory = RestartablePinnableDelegateOffHeapBufferStorageEngine.createRestartableFactory(source, offHeapConfig.getSegmentDataPageSize(), keyPortability, new LinkedNodePortability(elementPortability), false, true);
        Factory<? extends RestartablePinnableStorageEngine<?, ?, ?, Serializable, Element>> storageEngineFactory = RestartablePinnableStorageEngine.createFactory(identifier, pinnedIdentifier, restartability.getCacheStore(), delegateFactory, synchronousWrites);
        if (searchManager != null) {
            // The restartable engine factory is the one wrapped for search, so search listens to
            // engines that already record to the cache store.
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }
        // Eviction notification is always on for restartable maps, regardless of which store type
        // requested them.
        Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcacheSegmentFactory(evictionListener, source, storageEngineFactory, offHeapConfig.getInitialSegmentTableSize(), determineCachePinned(cacheConfig), true);
        EhcacheConcurrentOffHeapClockCache cache = new EhcacheConcurrentOffHeapClockCache(segmentFactory, offHeapConfig.getConcurrency());
        // Registration comes after the map exists because both stripes hold a reference to it. The
        // data stripe also gets the owning store, while the pinned-keys stripe gets only the map.
        restartability.registerCacheStripe(identifier, config, cacheConfig, new EhcacheObjectManagerStripe(identifier, owner, cache));
        restartability.registerCacheStripe(pinnedIdentifier, config, cacheConfig, new OffHeapObjectManagerPinnedKeysStripe(pinnedIdentifier, cache));
        return cache;
    }



    /**
     * Pooled counterpart of createRestartableBackingMap. It builds no page source of its own and
     * takes sizes from the pool's configuration, but the identifiers, portabilities, engine
     * layering, search wrapping and the two stripe registrations are the same.
     */
    public static EhcacheConcurrentOffHeapClockCache createRestartablePooledBackingMap(EhcacheRestartability restartability, OffHeapPool pool, OffHeapStore owner, RegisteredEventListeners evictionListener, Configuration config, CacheConfiguration cacheConfig, boolean synchronousWrites, LuceneIndexedSearchManager searchManager) {
        ByteBuffer identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());
        ByteBuffer pinnedIdentifier = EhcacheRestartability.getCachePinningIdentifier(cacheConfig.getName());
        OffHeapConfiguration offHeapConfig = pool.getPoolConfiguration();
        SerializablePortability restartablePortability = restartability.getRestartablePortability();
        Portability<Serializable> keyPortability = new EhcacheKeyPortability(restartablePortability);
        Portability<Element> elementPortability = new EhcacheElementPortability(restartablePortability, cacheConfig);
        Factory<RestartablePinnableDelegateOffHeapBufferStorageEngine<Serializable, LinkedNode<Element>>> delegateFactory = RestartablePinnableDelegateOffHeapBufferStorageEngine.createRestartableFactory(pool.getPageSource(), offHeapConfig.getSegmentDataPageSize(), keyPortability, new LinkedNodePortability(elementPortability), false, true);
        Factory<? extends RestartablePinnableStorageEngine<?, ?, ?, Serializable, Element>> storageEngineFactory = RestartablePinnableStorageEngine.createFactory(identifier, pinnedIdentifier, restartability.getCacheStore(), delegateFactory, synchronousWrites);
        if (searchManager != null) {
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }
        // The same pool page source backs both the delegate storage engines and the pooled
        // segments, and notifyEviction is fixed to true as in the unpooled restartable map.
        Factory<? extends PinnableSegment<Serializable, Element>> segmentFactory = new EhcachePooledSegmentFactory(pool, owner, evictionListener, pool.getPageSource(), storageEngineFactory, offHeapConfig.getInitialSegmentTableSize(), determineCachePinned(cacheConfig), true);
        EhcacheConcurrentOffHeapClockCache cache = new EhcacheConcurrentOffHeapClockCache(segmentFactory, offHeapConfig.getConcurrency());
        restartability.registerCacheStripe(identifier, config, cacheConfig, new EhcacheObjectManagerStripe(identifier, owner, cache));
        restartability.registerCacheStripe(pinnedIdentifier, config, cacheConfig, new OffHeapObjectManagerPinnedKeysStripe(pinnedIdentifier, cache));
        return cache;
    }

    /**
     * Each setting is read with the cache name, so a cache can override the defaults separately.
     * For example, with no properties set, allocations are timed against 3000 ms and 30000 ms, and
     * haltOnCrit is true.
     */
    public static BufferSource getBufferSource(String cacheName) {
        long slowDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(SLOW_DELAY_PROPERTY, cacheName, SLOW_DELAY);
        long critDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(CRITICAL_DELAY_PROPERTY, cacheName, CRITICAL_DELAY);
        boolean haltOnCrit = AdvancedConfigPropertyParser.getAdvancedBooleanConfigProperty(HALT_ON_CRITICAL_DELAY_PROPERTY, cacheName, HALT_ON_CRITICAL_DELAY);
        // OffHeapBufferSource does the actual allocation, and TimingBufferSource wraps it to
        // measure each allocation against the two thresholds.
        return new TimingBufferSource(new OffHeapBufferSource(), slowDelay, TimeUnit.MILLISECONDS, critDelay, TimeUnit.MILLISECONDS, haltOnCrit);
    }

    /**
     * Same as the named overload, but the properties are looked up without a cache name, which
     * suits sources that are not tied to a single cache.
     */
    public static BufferSource getBufferSource() {
        long slowDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(SLOW_DELAY_PROPERTY, SLOW_DELAY);
        long critDelay = AdvancedConfigPropertyParser.getAdvancedLongConfigProperty(CRITICAL_DELAY_PROPERTY, CRITICAL_DELAY);
        boolean haltOnCrit = AdvancedConfigPropertyParser.getAdvancedBooleanConfigProperty(HALT_ON_CRITICAL_DELAY_PROPERTY, HALT_ON_CRITICAL_DELAY);
        return new TimingBufferSource(new OffHeapBufferSource(), slowDelay, TimeUnit.MILLISECONDS, critDelay, TimeUnit.MILLISECONDS, haltOnCrit);
    }

    /**
     * Computes the pinned flag handed to every segment factory above. With no pinning
     * configuration the cache is not pinned.
     */
    protected static boolean determineCachePinned(CacheConfiguration cacheConfiguration) {
        PinningConfiguration pinningConfiguration = cacheConfiguration.getPinningConfiguration();
        if(pinningConfiguration == null) {
            return false;
        } else {
            switch (pinningConfiguration.getStore()) {
                // LOCALHEAP gives false, so segments are not pinned for heap-only pinning.
                case LOCALHEAP: return false;
                case LOCALMEMORY: return true;
                // INCACHE pins off-heap only when the cache does not overflow to disk. For
                // example, INCACHE with overflowToDisk true returns false, and with it false
                // returns true.
                case INCACHE: return !cacheConfiguration.isOverflowToDisk();
                // Any store value other than the three handled cases fails with an
                // IllegalArgumentException instead of defaulting to unpinned.
                default: throw new IllegalArgumentException();
            }
        }
    }

}
