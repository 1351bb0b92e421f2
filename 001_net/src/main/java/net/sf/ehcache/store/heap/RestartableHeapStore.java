/*
 * A heap MemoryStore whose backing map records each change in a restart store, so entries can be
 * rebuilt later. create builds the store with a RestartableBackingMapFactory and registers it as a
 * listener on the cache configuration. The factory builds the backing map and registers that map's
 * object manager stripe with the restartability under the cache's identifier. putWithWriter runs
 * the ordinary put inside a cache store transaction.
 */
package net.sf.ehcache.store.heap;

import com.symelia.frs.TransactionException;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.writer.CacheWriterManager;

public class RestartableHeapStore extends MemoryStore {
    private final boolean synchronous;
    private final EhcacheRestartability ehcacheRestartability;

    public static RestartableHeapStore create(EhcacheRestartability restartability, boolean synchronous, Ehcache cache, Pool<?> pool) {
        RestartableHeapStore memoryStore = new RestartableHeapStore(cache,
                pool,
                new RestartableBackingMapFactory(restartability, synchronous, cache.getCacheManager().getConfiguration(), cache.getCacheConfiguration()),
                synchronous,
                restartability);

        // Registering as a configuration listener lets the store follow later changes to the cache
        // configuration.
        cache.getCacheConfiguration().addConfigurationListener(memoryStore);

        return memoryStore;
    }

    protected RestartableHeapStore(Ehcache cache, Pool<?> pool, BackingFactory backingFactory, boolean synchronous, EhcacheRestartability ehcacheRestartability) {
        super(cache, pool, true, backingFactory);
        this.synchronous = synchronous;
        this.ehcacheRestartability = ehcacheRestartability;
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
        // The whole superclass put, writer call included, runs between begin and commit; the
        // synchronous flag is passed to begin.
        ehcacheRestartability.beginCacheStoreTransaction(synchronous);
        boolean putWithWriter;
        try {
            putWithWriter = super.putWithWriter(element, writerManager);
        } catch (Throwable e) {
            // If the put throws, the begun transaction is still committed before the original
            // throwable is rethrown, so it is closed on both paths; a failing commit here surfaces
            // as a CacheException instead of the original error.
            try {
                ehcacheRestartability.commitCacheStoreTransaction();
            } catch (TransactionException e1) {
                throw new CacheException(e1);
            }
            throw e;
        }
        try {
            // On the normal path a commit failure also becomes a CacheException, and the put
            // result is then discarded.
            ehcacheRestartability.commitCacheStoreTransaction();
        } catch (TransactionException e) {
            throw new CacheException(e);
        }

        return putWithWriter;
    }

    @Override
    public void flush() {
        // no-op
    }

    /**
     * Supplies restartable backing maps; every map it builds shares one identifier and one pair of
     * key and element portabilities, both built on the restartability's serializable portability.
     */
    static class RestartableBackingMapFactory implements BackingFactory {
        private final ByteBuffer identifier;
        private final EhcacheRestartability restartability;
        private final boolean synchronous;
        private final Configuration config;
        private final CacheConfiguration cacheConfig;
        private final Portability<Serializable> keyPortability;
        private final Portability<Element> elementPortability;

        public RestartableBackingMapFactory(EhcacheRestartability restartability, boolean synchronous,
                                            Configuration config, CacheConfiguration cacheConfig) {
            // The identifier depends only on the cache name and tags every record the map writes.
            this.identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());
            this.config = config;
            this.cacheConfig = cacheConfig;
            this.restartability = restartability;
            this.synchronous = synchronous;
            SerializablePortability delegatePortability = restartability.getRestartablePortability();
            keyPortability = new EhcacheKeyPortability(delegatePortability);
            // Unlike the key portability, the element portability also receives the cache
            // configuration.
            elementPortability = new EhcacheElementPortability(delegatePortability, cacheConfig);
        }

        @Override
        public SelectableConcurrentHashMap newBackingMap(PoolAccessor<?> poolAccessor, boolean elementPinning, int initialCapacity, float loadFactor, int concurrency, int maximumCapacity, RegisteredEventListeners eventListener) {
            // The int maximumCapacity is widened to the map's long maximumSize parameter.
            RestartableSelectableConcurrentHashMap map = new RestartableSelectableConcurrentHashMap(
                    identifier, restartability.getCacheStore(), synchronous,
                    keyPortability, elementPortability,
                    poolAccessor,
                    elementPinning,
                    initialCapacity,
                    loadFactor,
                    concurrency,
                    maximumCapacity,
                    eventListener);

            // Registering the new map's stripe gives the restartability access to its segments for
            // LSN lookups, replay and compaction.
            restartability.registerCacheStripe(identifier, config, cacheConfig, map.getObjectManagerStripe());
            return map;
        }
    }
}
