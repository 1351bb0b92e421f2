/*
 * Builds a heap memory store whose backing maps mirror their contents into a restart store, and
 * wraps puts in a cache store transaction. create wires a search manager, a backing-map factory
 * and the store together. The factory gives every map it builds the cache's identifier, the
 * restart store and shared key and element encoders, and registers each map with the
 * restartability service. Writes then reach the maps through the inherited MemoryStore logic,
 * while putWithWriter brackets each one between beginCacheStoreTransaction and
 * commitCacheStoreTransaction.
 */
package net.sf.ehcache.store.heap;

import com.symelia.frs.TransactionException;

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
import net.sf.ehcache.store.BruteForceSearchManager;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.writer.CacheWriterManager;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

/**
 * The synchronous flag reaches every transaction this store begins and, through the factory, every
 * transaction its maps begin.
 */
public class RestartableHeapStore extends MemoryStore {

  private final boolean synchronous;
  private final EhcacheRestartability ehcacheRestartability;
  
  /**
   * The search manager must exist before the store because the constructor takes it, but its
   * brute-force source needs the finished store, so the source is set last. The store also listens
   * to configuration changes of the cache it serves.
   */
  public static Store create(EhcacheRestartability restartability, boolean synchronous, Ehcache cache, Pool pool) {
    BruteForceSearchManager searchManager = new BruteForceSearchManager(cache);
    RestartableHeapStore memoryStore = new RestartableHeapStore(cache, pool, new RestartableBackingMapFactory(restartability, synchronous, cache.getCacheManager().getConfiguration(), cache.getCacheConfiguration()), synchronous, restartability, searchManager);
    cache.getCacheConfiguration().addConfigurationListener(memoryStore);
    searchManager.setBruteForceSource(createBruteForceSource(memoryStore, cache.getCacheConfiguration()));
    return memoryStore;
  }

  protected RestartableHeapStore(Ehcache cache, Pool pool, BackingFactory backingFactory, boolean synchronous, EhcacheRestartability ehcacheRestartability, BruteForceSearchManager searchManager) {
    super(cache, pool, backingFactory, searchManager);
    this.synchronous = synchronous;
    this.ehcacheRestartability = ehcacheRestartability;
  }

  /**
   * The transaction is begun before delegating so that the write done by super.putWithWriter falls
   * inside it.
   */
  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
    ehcacheRestartability.beginCacheStoreTransaction(synchronous);
    boolean putWithWriter;
    try {
      putWithWriter = super.putWithWriter(element, writerManager);
    } catch (Throwable e) {
      try {
        ehcacheRestartability.commitCacheStoreTransaction();
      } catch (TransactionException e1) {
        throw new CacheException(e1);
      }
      throw e;
    }
    try {
      ehcacheRestartability.commitCacheStoreTransaction();
    } catch (TransactionException e) {
      throw new CacheException(e);
    }
    return putWithWriter;
  }
  
  @Override
  public void flush() { }
  
  /**
   * Creates the backing maps for the store. All maps share one identifier derived from the cache
   * name and one pair of encoders, so every map reports the same id.
   */
  static class RestartableBackingMapFactory implements MemoryStore.BackingFactory {

    private final ByteBuffer                    identifier;
    private final EhcacheRestartability restartability;
    private final boolean                       synchronous;
    private final Configuration config;
    private final CacheConfiguration cacheConfig;
    private final Portability<Serializable> keyPortability;
    private final Portability<Element> elementPortability;

    public RestartableBackingMapFactory(EhcacheRestartability restartability, boolean synchronous, Configuration config, CacheConfiguration cacheConfig) {
      this.identifier = EhcacheRestartability.getCacheIdentifier(cacheConfig.getName());
      this.config = config;
      this.cacheConfig = cacheConfig;
      this.restartability = restartability;
      this.synchronous = synchronous;
      // Both encoders wrap the same delegate portability from the restartability service; the
      // element encoder also receives the cache configuration.
      SerializablePortability delegatePortability = restartability.getRestartablePortability();
      keyPortability = new EhcacheKeyPortability(delegatePortability);
      elementPortability = new EhcacheElementPortability(delegatePortability, cacheConfig);
    }

    @Override
    public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int initialCapacity, float loadFactor, int concurrency, int maximumCapacity, final RegisteredEventListeners eventListener) {
      // Each new map is registered with the restartability service as soon as it is built, in both
      // overloads.
      RestartableSelectableConcurrentHashMap map = new RestartableSelectableConcurrentHashMap(identifier, restartability.getCacheStore(), synchronous, keyPortability, elementPortability, poolAccessor, initialCapacity, loadFactor, concurrency, maximumCapacity, eventListener);
      restartability.registerCacheStripe(config, cacheConfig, map);
      return map;
    }

    @Override
    public SelectableConcurrentHashMap newBackingMap(PoolAccessor poolAccessor, int concurrency, int maximumCapacity, RegisteredEventListeners eventListener) {
      RestartableSelectableConcurrentHashMap map = new RestartableSelectableConcurrentHashMap(identifier, restartability.getCacheStore(), synchronous, keyPortability, elementPortability, poolAccessor, concurrency, maximumCapacity, eventListener);
      restartability.registerCacheStripe(config, cacheConfig, map);
      return map;
    }
    
  }
}
