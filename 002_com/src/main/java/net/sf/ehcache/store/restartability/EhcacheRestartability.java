/*
 * Owns two restart logs under the cache manager's disk path. The metadata log keeps the
 * serialization portability, the configuration text of each restartable cache and the element-id
 * counters, while the cache log keeps cache data. constructRestartability builds both logs lazily
 * but starts only the metadata log. bootstrapRestartability later checks or creates every recorded
 * cache, starts the cache log, and then records the caches first seen before that point. Most
 * public methods are synchronized on the instance, so startup, lazy construction and registration
 * do not interleave.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.RestartStoreException;
import com.symelia.frs.RestartStoreFactory;
import com.symelia.frs.TransactionException;
import com.symelia.frs.object.RegisterableObjectManager;
import com.symelia.frs.object.RestartableObject;
import com.symelia.frs.recovery.RecoveryException;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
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

public class EhcacheRestartability {

  private static final Logger LOGGER = LoggerFactory.getLogger(EhcacheObjectManager.class);

  private static final String BASE_DIRECTORY = "persistence";
  private static final String METADATA_DIRECTORY = "metadata";
  private static final String CACHE_DIRECTORY = "cachedata";

  private static final String PORTABILITY_IDENTIFIER = "portability";
  private static final String CACHES_IDENTIFIER = "caches";
  private static final String ELEMENT_ID_SEQUENCES = "element-id-sequences";

  /**
   * Each prefix is put in front of a cache name to form the identifier of one kind of log object,
   * and getCacheNameFor strips it off again.
   */
  private static final String TRANSACTIONS_IDENTIFIER = "__transactions__";
  private static final String CACHE_PREFIX = "__cache__";
  private static final String PINNING_PREFIX = "__pinning__";
  private static final String WRITE_BEHIND_PREFIX = "__writebehind__";
  private static final String SOFT_LOCK_PREFIX = "__softlock__";

  /**
   * Holds callbacks queued by callbackOnStartupComplete before startup; startup runs them and then
   * clears the list.
   */
  private final CopyOnWriteArrayList<Runnable> startupCallbacks = new CopyOnWriteArrayList<Runnable>();
  private final RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> metadataObjectManager =
      new RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer>();
  /**
   * Receives replayed cache data and rejects entries whose identifiers were not registered before
   * the cache log started.
   */
  private final EhcacheObjectManager cacheObjectManager = new EhcacheObjectManager();

  private final CacheManager cacheManager;
  /**
   * These two collections hold caches first registered before bootstrap: their configuration text
   * by name and their log objects. registerNewCaches records and registers them after the cache
   * log starts.
   */
  private final Map<String, String> newCacheConfigs = new HashMap<String, String>();
  private final Set<RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer>> newCaches = new HashSet<RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer>>();

  /**
   * Set by startup, after which lazy construction bootstraps immediately.
   */
  private boolean started;
  /**
   * Stays null until constructRestartability runs, and this null test is how the code tells
   * whether construction has happened.
   */
  private ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer> cacheStore;
  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> metadataStore;
  private RestartableSerializablePortability<ByteBuffer> restartablePortability;
  private RestartableStringMap restartableCaches;
  private RestartableTransactionIDFactory restartableTransactions;
  private RestartableStringMap elementIdSequences;


  public EhcacheRestartability(CacheManager manager) {
    this.cacheManager = manager;
  }

  public synchronized boolean started() {
    return started;
  }

  public synchronized boolean bootstrapped() {
    // Bootstrapped means startup has run and the logs exist, whether they were built during
    // startup or lazily afterwards.
    return started && cacheStore != null;
  }

  public synchronized void startup() {
    // Logs are built at startup only when the persistence directory already exists; otherwise
    // construction waits until a getter first needs a log. Construction here runs while started is
    // still false, so bootstrapping happens only once, on the call below.
    if (cacheManager.getDiskStorePathManager().resolveAndLockIfExists(BASE_DIRECTORY)) {
      constructRestartability();
    }

    bootstrapRestartability();

    // Set before the queued callbacks run. A callback that calls callbackOnStartupComplete again
    // is therefore run at once, instead of being added to a list that is cleared afterwards
    // without running it.
    started = true;
    for (Runnable callback : startupCallbacks) {
      callback.run();
    }
    startupCallbacks.clear();
  }

  public synchronized void shutdown() {
    if (metadataStore != null) {
      shutdownStore(metadataStore);
    }
    if (cacheStore != null) {
      shutdownStore(cacheStore);
    }
  }

  /**
   * Each getter builds the logs on first use. The first call can therefore create directories and
   * replay the metadata log, and after startup it also bootstraps the cache log.
   */
  public synchronized SerializablePortability getRestartablePortability() {
    constructRestartability();
    return this.restartablePortability;
  }

  public synchronized RestartableTransactionIDFactory getTransactionIDFactory() {
    constructRestartability();
    return this.restartableTransactions;
  }

  /**
   * Returns a new sequence object on every call, and its batch bounds come from the persisted
   * counter kept under the cache name.
   */
  public synchronized LongSequence getElementIdSequence(String cacheName) {
    constructRestartability();
    return new RestartableElementIdSequence(this, cacheName);
  }

  /**
   * Reserves a batch by advancing the stored bound and returns the new bound, which the caller
   * treats as the exclusive end of its batch. With no stored value and a batch size of 25000, it
   * stores and returns 25001, giving ids 1 to 25000; the next call stores 50001. The bound is
   * recorded before its ids are used, so a later sequence starts past the whole batch and any ids
   * left unused in it are skipped.
   */
  private long getNextElementIdBatch(String cacheName, long batchSize) {
    long next;
    String value = elementIdSequences.get(cacheName);
    if (value == null) {
      next = 1L + batchSize;
    } else {
      next = Long.valueOf(value) + batchSize;
    }
    elementIdSequences.put(cacheName, String.valueOf(next));
    return next;
  }

  public synchronized RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> getCacheStore() {
    constructRestartability();
    return cacheStore;
  }

  /**
   * Requires the logs to already exist, because restartableCaches is read directly. A cache that
   * is already recorded must pass ConfigurationRules against its stored configuration, and it is
   * then registered at once so its stripe is ready for replay.
   */
  public synchronized void registerCacheStripe(Configuration config,
                                               CacheConfiguration cacheConfig,
                                               RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> object) {
    String existingXml = restartableCaches.get(cacheConfig.getName());
    if (existingXml == null) {
      String name = cacheConfig.getName();
      String configXml = ConfigurationUtil.generateCacheConfigurationText(config, cacheConfig);
      // A new cache is recorded and registered now if the cache log is running. Otherwise it is
      // queued until bootstrap has started the cache log.
      if (bootstrapped()) {
        this.restartableCaches.put(name, configXml);
        cacheObjectManager.registerObject(object);
      } else {
        newCacheConfigs.put(name, configXml);
        newCaches.add(object);
      }
    } else {
      CacheConfiguration existing = ConfigurationFactory.parseCacheConfiguration(existingXml);
      ConfigurationRules.validateConfig(existing, cacheConfig);
      cacheObjectManager.registerObject(object);
    }
  }

  public synchronized void registerRestartableCacheObject(RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> restartableObject) {
    cacheObjectManager.registerObject(restartableObject);
  }

  private void registerNewCaches() {
    restartableCaches.putAll(newCacheConfigs);
    for (RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> object : newCaches) {
      cacheObjectManager.registerObject(object);
    }
  }

  /**
   * Runs once, because later calls see a non-null cacheStore and do nothing. Both disk-path checks
   * come before the log directories are created here, so an auto-created or default path is
   * refused first.
   */
  private void constructRestartability() {
    if (cacheStore == null) {
      DiskStorePathManager diskPathManager = cacheManager.getDiskStorePathManager();
      File baseLogDirectory = diskPathManager.getFile(BASE_DIRECTORY);

      if (diskPathManager.isAutoCreated()) {
        throw new InvalidConfigurationException("The disk path for this cache manager has been auto-generated due to a path conflict with another cache manager. You must define a specific unique disk path for this manager in order to use restartable caches.");
      }
      if (diskPathManager.isDefault()) {
        throw new InvalidConfigurationException("The disk path for this cache manager is the default path. You must define a specific unique disk path for this manager in order to use restartable caches.");
      }

      // All metadata objects are registered before the metadata log starts, so its replay can fill
      // the portability, the cache configurations and the id counters. The cache log is created
      // here but left unstarted.
      this.metadataStore = createMetadataStore(new File(baseLogDirectory, METADATA_DIRECTORY));
      this.cacheStore = createCacheStore(new File(baseLogDirectory, CACHE_DIRECTORY));

      ByteBuffer portabilityIdentifier = toByteBuffer(PORTABILITY_IDENTIFIER);
      restartablePortability = new RestartableSerializablePortability<ByteBuffer>(portabilityIdentifier,
          metadataStore, true, cacheManager.getConfiguration().getClassLoader());
      metadataObjectManager.registerObject(restartablePortability);

      this.restartableCaches = new RestartableStringMap(toByteBuffer(CACHES_IDENTIFIER), metadataStore);
      metadataObjectManager.registerObject(restartableCaches);

      this.restartableTransactions = new RestartableTransactionIDFactory(this);

      this.elementIdSequences = new RestartableStringMap(toByteBuffer(ELEMENT_ID_SEQUENCES), metadataStore);
      metadataObjectManager.registerObject(elementIdSequences);

      startStore(metadataStore);

      // When construction is first triggered after startup, it bootstraps here, because startup's
      // own bootstrap found no logs.
      if (started) {
        bootstrapRestartability();
      }
    }
  }

  private void bootstrapRestartability() {
    if (cacheStore != null) {
      // Every cache recorded in the metadata must be present with compatible settings before the
      // cache log replays, because replayed entries need a registered stripe. A missing cache is
      // created from its stored configuration, a present one is validated, and a mismatch aborts.
      for (Map.Entry<String, String> cache : restartableCaches.entrySet()) {
        CacheConfiguration existing = ConfigurationFactory.parseCacheConfiguration(cache.getValue());

        Ehcache current = cacheManager.getEhcache(cache.getKey());
        if (current == null) {
          LOGGER.info("Auto-creating missing restartable cache '{}' using configuration : \n{}", cache.getKey(), cache.getValue());
          cacheManager.addCache(new Cache(existing));
        } else {
          ConfigurationRules.validateConfig(existing, current.getCacheConfiguration());
        }
      }
      // Caches queued by registerCacheStripe are recorded and registered only after replay has
      // finished.
      startStore(cacheStore);
      registerNewCaches();
    }
  }

  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> createMetadataStore(File logDirectory) {
    logDirectory.mkdirs();
    Properties properties = new Properties();
    try {
      return RestartStoreFactory.<ByteBuffer, ByteBuffer, ByteBuffer>createStore(metadataObjectManager, logDirectory, properties);
    } catch (IOException e) {
      throw new CacheException(e);
    } catch (RestartStoreException e) {
      throw new CacheException(e);
    }
  }

  private ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer> createCacheStore(File logDirectory) {
    logDirectory.mkdirs();
    Properties properties = new Properties();
    try {
      // The cache log is wrapped so that callers can group its writes through
      // beginCacheStoreTransaction and commitCacheStoreTransaction.
      return new ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer>(RestartStoreFactory.<ByteBuffer, ByteBuffer, ByteBuffer>createStore(cacheObjectManager, logDirectory, properties));
    } catch (IOException e) {
      throw new CacheException(e);
    } catch (RestartStoreException e) {
      throw new CacheException(e);
    }
  }

  private static void startStore(RestartStore<?, ?, ?> store) {
    try {
      // Blocks until recovery finishes. An ExecutionException is unwrapped so that the
      // CacheException carries the underlying cause.
      store.startup().get();
    } catch (RecoveryException e) {
      throw new CacheException(e);
    } catch (InterruptedException e) {
      throw new CacheException(e);
    } catch (ExecutionException e) {
      throw new CacheException(e.getCause());
    }
  }

  private static void shutdownStore(RestartStore<?, ?, ?> store) {
    try {
      store.shutdown();
    } catch (InterruptedException e) {
      throw new CacheException(e);
    }
  }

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

  /**
   * For example, index 3 and cache foo give __writebehind__3__foo.
   */
  public static ByteBuffer getWriteBehindIdentifier(String cacheName, int index) {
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

  /**
   * Strips whichever prefix matches. For write-behind identifiers, the index is split off with a
   * limit of 2, so a name containing double underscores survives: __writebehind__3__a__b yields
   * a__b. An identifier with no known prefix, or a write-behind one without the second separator,
   * throws IllegalArgumentException.
   */
  public static String getCacheNameFor(ByteBuffer identifier) {
    String stringIdentifier = identifier.asCharBuffer().toString();

    if (isCacheIdentifier(identifier)) {
      return stringIdentifier.substring(CACHE_PREFIX.length());
    }

    if (isPinningIdentifier(identifier)) {
      return stringIdentifier.substring(PINNING_PREFIX.length());
    }

    if (isSoftLockIdentifier(identifier)) {
      return stringIdentifier.substring(SOFT_LOCK_PREFIX.length());
    }

    if (isWriteBehindIdentifier(identifier)) {
      String writeBehindName = stringIdentifier.substring(WRITE_BEHIND_PREFIX.length());
      String[] components = writeBehindName.split("__", 2);
      if (components.length == 2) {
        return components[1];
      }
    }

    throw new IllegalArgumentException("Unexpected identifier : " + stringIdentifier);
  }

  /**
   * Writes the string as two-byte chars through a char view, using the buffer's default big-endian
   * order. The view leaves the byte buffer's own position at zero, so the whole buffer is readable
   * without flipping, and the is-methods decode through the same kind of view.
   */
  public static ByteBuffer toByteBuffer(String string) {
    ByteBuffer buffer = ByteBuffer.allocate(string.length() * 2);
    buffer.asCharBuffer().put(string);
    return buffer;
  }

  /**
   * Requires the logs to exist already; unlike the getters, these two methods do not construct
   * them and are not synchronized.
   */
  public void beginCacheStoreTransaction(boolean synchronous) {
    this.cacheStore.beginControlledTransaction(synchronous);
  }

  public void commitCacheStoreTransaction() throws TransactionException {
    this.cacheStore.commitControlledTransaction();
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

    private static final long BATCH_SIZE = getBatchSize();

    private final AtomicLong sequence;
    private final String cacheName;
    private final EhcacheRestartability parent;
    private volatile long batchEnd;

    RestartableElementIdSequence(EhcacheRestartability parent, String cacheName) {
      this.parent = parent;
      this.cacheName = cacheName;
      // The first batch is reserved at construction, and the counter starts at the batch's low
      // end, which is batchEnd minus BATCH_SIZE.
      this.batchEnd = getNextBatch();
      this.sequence = new AtomicLong(this.batchEnd - BATCH_SIZE);
    }

    @Override
    public long next() {
      // Every caller gets a distinct value from the atomic counter without locking, and only a
      // value at or past the batch end takes the lock. Several threads can overrun one batch at
      // once, so the loop keeps reserving batches until the end lies above this thread's value. A
      // thread that arrives after another thread has extended the batch does nothing.
      long next = sequence.getAndIncrement();
      if (next >= batchEnd) {
        synchronized (this) {
          while (next >= batchEnd) {
            batchEnd = getNextBatch();
          }
        }
      }
      return next;
    }

    private long getNextBatch() {
      return parent.getNextElementIdBatch(cacheName, BATCH_SIZE);
    }

    /**
     * Read once, when the class is initialized, from the system property formed by the
     * EhcacheRestartability class name plus .elementIdBatchSize, with a default of 25000.
     */
    private static long getBatchSize() {
      long defaultBatchSize = 25000;
      return Long.getLong(EhcacheRestartability.class.getName() + ".elementIdBatchSize", defaultBatchSize);
    }
  }
}
