package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.RestartStoreException;
import com.symelia.frs.RestartStoreFactory;
import com.symelia.frs.TransactionException;
import com.symelia.frs.object.RegisterableObjectManager;
import com.symelia.frs.object.RestartableObject;
import com.symelia.frs.recovery.RecoveryException;
import com.symelia.offheapstore.storage.restartable.portability.RestartableSerializablePortability;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.DiskStorePathManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.generator.ConfigurationUtil;
import net.sf.ehcache.util.LongSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

/**
 * Encapsulates all the restartable data for a CacheManager
 */
public class EhcacheRestartability {

  /**
   * Logger is keyed on EhcacheObjectManager's class, so messages from this class appear under that
   * name.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheObjectManager.class);

  private static final String BASE_DIRECTORY = "persistence";
  private static final String METADATA_DIRECTORY = "metadata";
  private static final String CACHE_DIRECTORY = "cachedata";

  private static final String PORTABILITY_IDENTIFIER = "portability";
  private static final String CACHES_IDENTIFIER = "caches";
  private static final String ELEMENT_ID_SEQUENCES = "element-id-sequences";
  private static final String TRANSACTIONS_IDENTIFIER = "__transactions__";
  private static final String CACHE_PREFIX = "__cache__";
  private static final String PINNING_PREFIX = "__pinning__";
  private static final String WRITE_BEHIND_PREFIX = "__writebehind__";
  private static final String SOFT_LOCK_PREFIX = "__softlock__";

  /**
   * Copy-on-write so a callback may be added while startup iterates the list.
   */
  private final CopyOnWriteArrayList<Runnable> startupCallbacks = new CopyOnWriteArrayList<Runnable>();
  private final RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> metadataObjectManager =
      new RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer>();
  private final EhcacheObjectManager cacheObjectManager = new EhcacheObjectManager();
  private final CacheManager cacheManager;
  private final Map<String, String> newCacheConfigs = new HashMap<String, String>();
  private final Set<RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer>> newCaches =
      new HashSet<RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer>>();
  private boolean started;

  private ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer> cacheStore;
  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> metadataStore;
  private RestartableSerializablePortability<ByteBuffer> restartablePortability;
  private RestartableStringMap restartableCaches;
  private RestartableTransactionIDFactory restartableTransactions;
  private RestartableStringMap elementIdSequences;

  public EhcacheRestartability(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  /**
   * Indicated if the CacheManager this is attached to is fully started.
   * @return true if the CacheManager is fully started, false if not.
   */
  public synchronized boolean started() {
    return started;
  }

  /**
   * Indicated if the CacheManager this is attached to is bootstrapped.
   *
   * @return true if this instance is bootstrapped, false if not
   */
  public synchronized boolean bootstrapped() {
    return started && cacheStore != null;
  }

  /**
   * Start up the CacheManager this restartability layer is attached to.
   */
  public synchronized void startup() {
    // Builds the stores eagerly only when a persistence directory already exists on disk;
    // otherwise they are built lazily by the first getter.
    if (cacheManager.getDiskStorePathManager().resolveAndLockIfExists(BASE_DIRECTORY)) {
      constructRestartability();
    }
    // Bootstrap must run before started is set, because constructRestartability bootstraps on its
    // own once started is true.
    bootstrapRestartability();
    started = true;

    for (Runnable callback : startupCallbacks) {
      callback.run();
    }
    startupCallbacks.clear();
  }

  /**
   * Shutdown the CacheManager this restartability layer is attached to.
   */
  public synchronized void shutdown() {
    if (metadataStore != null) {
      shutdownStore(metadataStore);
    }
    if (cacheStore != null) {
      shutdownStore(cacheStore);
    }
  }

  /**
   * Obtain the RestartablePortability
   * @return the RestartablePortability.
   */
  public synchronized SerializablePortability getRestartablePortability() {
    constructRestartability();
    return restartablePortability;
  }

  /**
   * Obtain the RestartableTransactionIDFactory
   * @return the RestartableTransactionIDFactory
   */
  public synchronized RestartableTransactionIDFactory getTransactionIDFactory() {
    constructRestartability();
    return restartableTransactions;
  }

  public synchronized LongSequence getElementIdSequence(String name) {
    constructRestartability();
    return new RestartableElementIdSequence(this, name);
  }

  /**
   * Reserves the next block of ids and persists its end before any id is used, so ids handed out
   * after a restart never repeat. With no stored value and a batch of 25000 this stores and
   * returns 25001; a stored 25001 then yields 50001.
   */
  private long getNextElementIdBatch(String name, long batchSize) {
    long next;
    String value = elementIdSequences.get(name);
    if (value == null) {
      next = 1 + batchSize;
    } else {
      next = Long.valueOf(value) + batchSize;
    }
    elementIdSequences.put(name, String.valueOf(next));
    return next;
  }

  /**
   * Returns the RestartStore instance that hosts this cache manager's data.
   *
   * @return the cache store.
   */
  public synchronized RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> getCacheStore() {
    constructRestartability();
    return cacheStore;
  }

  /**
   * Registers a new stripe that was added as a part of a cache.
   *
   * @param cacheManagerConfig config of the cache manager this object is being created within
   * @param cacheConfig the CacheConfiguration describing the cache the new stripe is added to
   * @param restartableObject the new stripe to register
   */
  public synchronized void registerCacheStripe(Configuration cacheManagerConfig,
      CacheConfiguration cacheConfig, RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> restartableObject) {
    // restartableCaches is null until constructRestartability has run, so callers must have
    // obtained the cache store first.
    String existingXml = restartableCaches.get(cacheConfig.getName());

    if (existingXml == null) {
      /*
       * this is the first time registration of this cache so store the xml configuration of this cache.
       * This is used later for cache auto-creation during restart. Until the EhcacheRestartability
       * is bootstrapped, the configuration is held back and stored on bootstrap.
       */
      try {
        String name = cacheConfig.getName();
        String configXml = ConfigurationUtil.generateCacheConfigurationText(cacheManagerConfig, cacheConfig);
        // Before bootstrap the cache store has not been started, so the config and stripe are held
        // back and written by registerNewCaches.
        if (bootstrapped()) {
          restartableCaches.put(name, configXml);
          cacheObjectManager.registerObject(restartableObject);
        } else {
          newCacheConfigs.put(name, configXml);
          newCaches.add(restartableObject);
        }
      } catch (IllegalStateException e) {
        // Config text generation is not expected to throw here; an IllegalStateException is turned
        // into an AssertionError.
        throw new AssertionError(e);
      }
    } else {
      /*
       * In case this cache is getting re-created after a deletion, fail fast
       */
      try {
        CacheConfiguration existing = ConfigurationFactory.parseCacheConfiguration(existingXml);
        ConfigurationRules.validateConfig(existing, cacheConfig);
        cacheObjectManager.registerObject(restartableObject);
      } catch (IllegalStateException e) {
        throw new IllegalStateException("Existing restartable cache metadata is present. "
            + "Probably a cache is getting recreated after deletion", e);
      }
    }
  }

  public synchronized void registerRestartableCacheObject(RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> restartableObject) {
    cacheObjectManager.registerObject(restartableObject);
  }


  /**
   * Stores the configurations and registers the objects of caches that were created before bootstrap.
   */
  private void registerNewCaches() {
    restartableCaches.putAll(newCacheConfigs);
    for (RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> restartableObject : newCaches) {
      cacheObjectManager.registerObject(restartableObject);
    }
  }

  /**
   * Constructs the restartability for this CacheManager.
   */
  private void constructRestartability() {
    // Runs once; cacheStore being non-null marks construction as done.
    if (cacheStore == null) {
      DiskStorePathManager diskPathManager = cacheManager.getDiskStorePathManager();
      File baseLogDirectory = diskPathManager.getFile(BASE_DIRECTORY);
      if (diskPathManager.isAutoCreated()) {
        throw new InvalidConfigurationException("The disk path for this cache manager has been auto-generated due to a path conflict with "
                                                + "another cache manager. You must define a specific unique disk path for this manager in "
                                                + "order to use restartable caches.");
      }
      if (diskPathManager.isDefault()) {
        throw new InvalidConfigurationException("The disk path for this cache manager is the default path. You must define a specific "
                                                + "unique disk path for this manager in order to use restartable caches.");
      }

      // Only the metadata store is started here; the cache store starts in bootstrap, after the
      // stored cache configurations have been checked.
      metadataStore = createMetadataStore(new File(baseLogDirectory, METADATA_DIRECTORY));
      cacheStore = createCacheStore(new File(baseLogDirectory, CACHE_DIRECTORY));

      ByteBuffer portabilityIdentifier = toByteBuffer(PORTABILITY_IDENTIFIER);
      restartablePortability = new RestartableSerializablePortability<ByteBuffer>(portabilityIdentifier, metadataStore, true,
          cacheManager.getConfiguration().getClassLoader());
      metadataObjectManager.registerObject(restartablePortability);
      restartableCaches = new RestartableStringMap(toByteBuffer(CACHES_IDENTIFIER), metadataStore);
      metadataObjectManager.registerObject(restartableCaches);
      restartableTransactions = new RestartableTransactionIDFactory(this);
      elementIdSequences = new RestartableStringMap(toByteBuffer(ELEMENT_ID_SEQUENCES), metadataStore);
      metadataObjectManager.registerObject(elementIdSequences);

      startStore(metadataStore);
      // Construction triggered after startup has finished must bootstrap itself, since startup
      // will not run again.
      if (started) {
        bootstrapRestartability();
      }
    }
  }

  /**
   * Bootstraps any cache information present in the metadata store. This is done in two stages. The first stage
   * validates existing caches, auto-creating the missing ones. The second stage starts the cache store and
   * registers caches created before bootstrap.
   */
  private void bootstrapRestartability() {
    if (cacheStore != null) {
      // first stage : validate existing caches
      for (Map.Entry<String, String> cache : restartableCaches.entrySet()) {
        // Caches recorded in metadata but not yet present are re-created from their stored XML so
        // their replayed data has a stripe to land in; present caches must match the stored
        // configuration.
        CacheConfiguration existing = ConfigurationFactory.parseCacheConfiguration(cache.getValue());
        Ehcache current = cacheManager.getEhcache(cache.getKey());
        if (current == null) {
          LOGGER.info("Auto-creating missing restartable cache '{}' using configuration : \n{}", cache.getKey(), cache.getValue());
          cacheManager.addCache(new Cache(existing));
        } else {
          ConfigurationRules.validateConfig(existing, current.getCacheConfiguration());
        }
      }

      // Second stage : register newly created caches
      startStore(cacheStore);
      registerNewCaches();
    }
  }

  /**
   * Create the metadata store backed by a file.
   *
   * @param logDirectory the directory which becomes the metadata store
   * @return the metadata restart store
   */
  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> createMetadataStore(File logDirectory) {
    logDirectory.mkdirs();
    Properties properties = new Properties();
    try {
      return RestartStoreFactory.createStore(metadataObjectManager, logDirectory, properties);
    } catch (IOException e) {
      throw new CacheException(e);
    } catch (RestartStoreException e) {
      throw new CacheException(e);
    }
  }

  /**
   * Create a file backed restart store for the element data.
   *
   * @param logDirectory the directory to back the element data restart store
   * @return the file backed restart store
   */
  private ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer> createCacheStore(File logDirectory) {
    logDirectory.mkdirs();
    Properties properties = new Properties();
    try {
      return new ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer>(RestartStoreFactory.createStore(cacheObjectManager,
          logDirectory, properties));
    } catch (IOException e) {
      throw new CacheException(e);
    } catch (RestartStoreException e) {
      throw new CacheException(e);
    }
  }

  /**
   * Start the given restart store and wait for it to complete.
   */
  private static void startStore(RestartStore<?, ?, ?> store) {
    try {
      store.startup().get();
    } catch (RecoveryException e) {
      throw new CacheException(e);
    } catch (InterruptedException e) {
      throw new CacheException(e);
    } catch (ExecutionException e) {
      // Unwraps so the underlying recovery failure is what callers see.
      throw new CacheException(e.getCause());
    }
  }

  /**
   * Shutdown the given restart store.
   */
  private static void shutdownStore(RestartStore<?, ?, ?> store) {
      try {
        store.shutdown();
      } catch (InterruptedException e) {
        throw new CacheException(e);
      }
  }

  /**
   * Obtain the held transaction identifier.
   */
  public static ByteBuffer getTransactionsIdentifier() {
    return toByteBuffer(TRANSACTIONS_IDENTIFIER);
  }

  public static ByteBuffer getCacheIdentifier(String cacheName) {
    return toByteBuffer(CACHE_PREFIX + cacheName);
  }

  public static boolean isCacheIdentifier(ByteBuffer identifier) {
    return identifier.asCharBuffer().toString().startsWith(CACHE_PREFIX);
  }

  public static ByteBuffer getCachePinningIdentifier(String cacheName) {
    return toByteBuffer(PINNING_PREFIX + cacheName);
  }

  public static boolean isPinningIdentifier(ByteBuffer identifier) {
    return identifier.asCharBuffer().toString().startsWith(PINNING_PREFIX);
  }

  public static ByteBuffer getWriteBehindIdentifier(String cacheName, int index) {
    // Write-behind ids carry the queue index before the name, e.g. index 2 of cache "c" becomes
    // "__writebehind__2__c".
    return toByteBuffer(WRITE_BEHIND_PREFIX + index + "__" + cacheName);
  }

  public static boolean isWriteBehindIdentifier(ByteBuffer identifier) {
    return identifier.asCharBuffer().toString().startsWith(WRITE_BEHIND_PREFIX);
  }

  public static ByteBuffer getSoftLockIdentifier(String cacheName) {
    return toByteBuffer(SOFT_LOCK_PREFIX + cacheName);
  }

  public static boolean isSoftLockIdentifier(ByteBuffer identifier) {
    return identifier.asCharBuffer().toString().startsWith(SOFT_LOCK_PREFIX);
  }

  public static String getCacheNameFor(ByteBuffer identifier) {
    String stringIdentifier = identifier.asCharBuffer().toString();
    if (isCacheIdentifier(identifier)) {
      return stringIdentifier.substring(CACHE_PREFIX.length());
    } else if (isPinningIdentifier(identifier)) {
      return stringIdentifier.substring(PINNING_PREFIX.length());
    } else if (isSoftLockIdentifier(identifier)) {
      return stringIdentifier.substring(SOFT_LOCK_PREFIX.length());
    } else if (isWriteBehindIdentifier(identifier)) {
      String writeBehindName = stringIdentifier.substring(WRITE_BEHIND_PREFIX.length());
      // The split limit of 2 keeps any "__" inside the cache name; for "2__a__b" the name is
      // "a__b".
      String[] components = writeBehindName.split("__", 2);
      if (components.length == 2) {
        return components[1];
      }
    }
    throw new IllegalArgumentException("Unexpected identifier : " + stringIdentifier);
  }

  public static ByteBuffer toByteBuffer(String string) {
    // Two bytes per char: the string is written as big-endian UTF-16 through a char view, leaving
    // position at 0 so the whole buffer is the identifier.
    ByteBuffer buffer = ByteBuffer.allocate(string.length() * 2);
    buffer.asCharBuffer().put(string);
    return buffer;
  }

  public void beginCacheStoreTransaction(boolean synchronous) {
    cacheStore.beginControlledTransaction(synchronous);
  }

  public void commitCacheStoreTransaction() throws TransactionException {
    cacheStore.commitControlledTransaction();
  }

  /**
   * Synchronized with startup, so a callback is either held until startup runs it or run at once.
   */
  public synchronized void callbackOnStartupComplete(Runnable callback) {
    if (started) {
      callback.run();
    } else {
      startupCallbacks.add(callback);
    }
  }

  private static class RestartableElementIdSequence implements LongSequence {

    /**
     * Overridable with the system property "<class name>.elementIdBatchSize"; default 25000.
     */
    private static final long BATCH_SIZE = getBatchSize();

    private static long getBatchSize() {
      final long defaultBatchSize = 25000L;
      return Long.getLong(EhcacheRestartability.class.getName() + ".elementIdBatchSize", defaultBatchSize);
    }

    private final AtomicLong sequence;
    private final String cacheName;
    private final EhcacheRestartability parent;
    private volatile long batchEnd;

    RestartableElementIdSequence(EhcacheRestartability parent, String cacheName) {
      this.parent = parent;
      this.cacheName = cacheName;
      batchEnd = getNextBatch();
      // The counter starts at the beginning of the reserved block, e.g. end 25001 with a batch of
      // 25000 gives a first id of 1.
      this.sequence = new AtomicLong(batchEnd - BATCH_SIZE);
    }

    public long next() {
      long next = sequence.getAndIncrement();
      // Fast path is lock-free; only the thread that crosses batchEnd takes the lock. The loop
      // re-checks because another thread may already have extended the batch, and one extension
      // may not cover ids taken meanwhile.
      if (next >= batchEnd) {
        synchronized (this) {
          while(next >= batchEnd) {
            batchEnd = getNextBatch();
          }
        }
      }
      return next;
    }

    private long getNextBatch() {
      return parent.getNextElementIdBatch(cacheName, BATCH_SIZE);
    }

  }
}
