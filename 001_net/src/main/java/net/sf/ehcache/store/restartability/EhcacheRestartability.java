/*
 * Manages the two restart stores behind restartable caches. A metadata store holds the
 * serialization portability, the saved XML configuration of each restartable cache, and the
 * persisted element-id batch ends. A cache store holds cache data through the stripes and objects
 * registered on the cache object manager. Both stores are built lazily by constructRestartability,
 * and the metadata store is started at once. The cache store is started only in
 * bootstrapRestartability, after recovered cache configurations have been recreated or validated.
 * Caches registered before then are queued and added after the cache store starts.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.RestartStoreException;
import com.symelia.frs.RestartStoreFactory;
import com.symelia.frs.TransactionException;
import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RegisterableObjectManager;
import com.symelia.frs.object.RestartableObject;
import com.symelia.frs.recovery.RecoveryException;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.storage.restartable.portability.RestartableSerializablePortability;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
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

  /**
   * Subdirectory of the disk store path holding both logs; the metadata and cache logs sit in the
   * two subdirectories below it.
   */
  private static final String BASE_DIRECTORY = "persistence";
  private static final String METADATA_DIRECTORY = "metadata";
  private static final String CACHE_DIRECTORY = "cachedata";

  private static final String PORTABILITY_IDENTIFIER = "portability";
  private static final String CACHES_IDENTIFIER = "caches";

  private static final String ELEMENT_ID_SEQUENCES = "element-id-sequences";

  /**
   * Prefixes that mark the kind of each cache-store identifier; getCacheNameFor strips them to
   * recover the cache name, so they must stay distinct from one another.
   */
  private static final String TRANSACTIONS_IDENTIFIER = "__transactions__";
  private static final String CACHE_PREFIX = "__cache__";
  private static final String PINNING_PREFIX = "__pinning__";
  private static final String WRITE_BEHIND_PREFIX = "__writebehind__";
  private static final String SOFT_LOCK_PREFIX = "__softlock__";

  private final CopyOnWriteArrayList<Runnable> startupCallbacks = new CopyOnWriteArrayList<Runnable>();

  private final RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> metadataObjectManager =
      new RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer>();

  private final EhcacheObjectManager cacheObjectManager = new EhcacheObjectManager();

  private final CacheManager cacheManager;

  /**
   * New cache configurations and stripes registered before bootstrap, kept until the cache store
   * has started; registerNewCaches then moves them into the persisted map and the object manager.
   */
  private final Map<String, String> newCacheConfigs = new HashMap<String, String>();
  private final Map<ByteBuffer, ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer>> newCacheStripes =
      new HashMap<ByteBuffer, ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer>>();

  /**
   * Set once by startup and never reset; once true, a later lazy construction bootstraps at once
   * and startup callbacks run immediately.
   */
  private boolean started;

  /**
   * Null until constructRestartability runs; its nullness is the only guard against building the
   * stores twice.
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

  /**
   * True only after startup and once the stores exist; a startup with no persistence directory and
   * no restartable use leaves this false.
   */
  public synchronized boolean bootstrapped() {
    return started && cacheStore != null;
  }

  /**
   * Builds the stores now only if the persistence directory already exists, so earlier data is
   * recovered at startup. Otherwise construction waits for the first getter call. Queued callbacks
   * run after started is set, in the order they were added.
   */
  public synchronized void startup() {
    if (cacheManager.getDiskStorePathManager().resolveAndLockIfExists(BASE_DIRECTORY)) {
      constructRestartability();
    }

    bootstrapRestartability();

    started = true;

    for (Runnable callback : startupCallbacks) {
      callback.run();
    }
    startupCallbacks.clear();
  }

  /**
   * Shuts down the metadata store before the cache store, and skips whichever was never created.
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
   * Every public getter below forces lazy construction, so it can throw
   * InvalidConfigurationException when the disk path is default or auto-created.
   */
  public synchronized SerializablePortability getRestartablePortability() {
    constructRestartability();
    return this.restartablePortability;
  }

  public synchronized RestartableTransactionIDFactory getTransactionIDFactory() {
    constructRestartability();
    return this.restartableTransactions;
  }

  public synchronized LongSequence getElementIdSequence(String cacheName) {
    constructRestartability();
    return new RestartableElementIdSequence(this, cacheName);
  }

  /**
   * Reserves the next batch by persisting its end in the metadata map and returning it. With no
   * saved value and a batch size of 25000, it stores and returns 25001. The next call stores
   * 50001. After a restart, numbering resumes past the last persisted end.
   */
  private long getNextElementIdBatch(String cacheName, long batchSize) {
    String value = elementIdSequences.get(cacheName);
    long next;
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
    return this.cacheStore;
  }

  /**
   * For a cache with no saved configuration, the XML is persisted and the stripe registered at
   * once when bootstrapped; otherwise both are queued until bootstrap. A cache that already has a
   * saved configuration must pass ConfigurationRules against it, and its stripe is registered
   * immediately either way.
   */
  public synchronized void registerCacheStripe(ByteBuffer identifier, Configuration config, CacheConfiguration cacheConfig,
                                               ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> stripe) {
    String existingXml = restartableCaches.get(cacheConfig.getName());
    if (existingXml == null) {
      String name = cacheConfig.getName();
      String configXml = ConfigurationUtil.generateCacheConfigurationText(config, cacheConfig);

      if (bootstrapped()) {
        restartableCaches.put(name, configXml);
        cacheObjectManager.registerStripe(identifier, stripe);
      } else {
        newCacheConfigs.put(name, configXml);
        newCacheStripes.put(identifier, stripe);
      }
    } else {
      CacheConfiguration existing = ConfigurationFactory.parseCacheConfiguration(existingXml);
      ConfigurationRules.validateConfig(existing, cacheConfig);
      cacheObjectManager.registerStripe(identifier, stripe);
    }
  }

  public synchronized void registerRestartableCacheObject(RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> restartableObject) {
    cacheObjectManager.registerObject(restartableObject);
  }

  /**
   * Runs after the cache store has started, so queued caches are not included among the recovered
   * ones that bootstrap recreates.
   */
  private void registerNewCaches() {
    restartableCaches.putAll(newCacheConfigs);
    for (Map.Entry<ByteBuffer, ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer>> e : newCacheStripes.entrySet()) {
      cacheObjectManager.registerStripe(e.getKey(), e.getValue());
    }
  }

  private void constructRestartability() {
    if (cacheStore == null) {

      DiskStorePathManager diskPathManager = cacheManager.getDiskStorePathManager();
      File baseLogDirectory = diskPathManager.getFile(BASE_DIRECTORY);

      // if auto generated disk path, fail
      if (diskPathManager.isAutoCreated()) {
        throw new InvalidConfigurationException("The disk path for this cache manager has been auto-generated due to a path conflict"
                                                +
                                                " with another cache manager. You must define a specific unique disk path for this manager"
                                                + " in order to use restartable caches.");
      }

      // if defaulted disk path, fail
      if (diskPathManager.isDefault()) {
        throw new InvalidConfigurationException("The disk path for this cache manager is the default path. You must define a specific unique"
                                                +
                                                " disk path for this manager in order to use restartable caches.");
      }

      this.metadataStore = createMetadataStore(new File(baseLogDirectory, METADATA_DIRECTORY));
      this.cacheStore = createCacheStore(new File(baseLogDirectory, CACHE_DIRECTORY));

      ByteBuffer portabilityIdentifier = toByteBuffer(PORTABILITY_IDENTIFIER);
      this.restartablePortability =
          new RestartableSerializablePortability<ByteBuffer>(portabilityIdentifier, metadataStore, true);
      metadataObjectManager.registerStripe(portabilityIdentifier, this.restartablePortability);

      this.restartableCaches = new RestartableStringMap(toByteBuffer(CACHES_IDENTIFIER), metadataStore);
      metadataObjectManager.registerObject(this.restartableCaches);

      this.restartableTransactions = new RestartableTransactionIDFactory(this);

      elementIdSequences = new RestartableStringMap(toByteBuffer(ELEMENT_ID_SEQUENCES), metadataStore);
      metadataObjectManager.registerObject(elementIdSequences);

      startStore(this.metadataStore);

      // A lazy construction after startup has to bootstrap here, because startup's own bootstrap
      // call found no store.
      if (started) {
        bootstrapRestartability();
      }
    }
  }

  /**
   * For every persisted cache configuration, a missing cache is recreated from its XML and an
   * existing one is validated against it. This happens before the cache store starts, and queued
   * new caches are added only afterwards. Without a cache store, nothing happens.
   */
  private void bootstrapRestartability() {
    if (cacheStore != null) {
      for (Map.Entry<String, String> cache : restartableCaches.entrySet()) {
        CacheConfiguration existing = ConfigurationFactory.parseCacheConfiguration(cache.getValue());
        Ehcache current = cacheManager.getEhcache(cache.getKey());
        if (current == null) {
          LOGGER.info("Auto-creating missing restartable cache '{}' using configuration : \n{}",
                      cache.getKey(), cache.getValue());
          cacheManager.addCache(new Cache(existing));
        } else {
          ConfigurationRules.validateConfig(existing, current.getCacheConfiguration());
        }
      }

      startStore(this.cacheStore);
      registerNewCaches();
    }
  }

  /**
   * Both stores are created with empty properties; IO and restart-store failures are rethrown as
   * CacheException.
   */
  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> createMetadataStore(File logDirectory) {
    logDirectory.mkdirs();

    Properties properties = new Properties();

    try {
      return RestartStoreFactory.createStore(this.metadataObjectManager, logDirectory, properties);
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
      return new ControlledTransactionRestartStore<ByteBuffer, ByteBuffer, ByteBuffer>(RestartStoreFactory
          .createStore(cacheObjectManager, logDirectory, properties));
    } catch (IOException e) {
      throw new CacheException(e);
    } catch (RestartStoreException e) {
      throw new CacheException(e);
    }
  }

  /**
   * Blocks until the store's startup future completes. An ExecutionException is unwrapped, so the
   * CacheException carries the real cause.
   */
  private static void startStore(RestartStore<?, ?, ?> store) {
    try {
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

  /**
   * Reads the whole remaining buffer as UTF-16 chars, matching toByteBuffer's encoding, so the
   * buffer must not have been repositioned.
   */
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
   * The index goes before the name with a double underscore between them, for example
   * "__writebehind__3__orders", so getCacheNameFor can split at the first separator.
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
   * Checks prefixes in turn and strips the matching one. For "__writebehind__3__orders", the
   * remainder "3__orders" split with limit 2 gives "orders", even if the name itself contains
   * "__". An unknown prefix, or a write-behind identifier without the separator, throws
   * IllegalArgumentException.
   */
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
      String[] components = writeBehindName.split("__", 2);
      if (components.length == 2) {
        return components[1];
      }
    }

    throw new IllegalArgumentException("Unexpected identifier : " + stringIdentifier);
  }

  /**
   * Encodes each char as two bytes in the buffer's default big-endian order. Writing through the
   * char view leaves the byte buffer's position at zero, so the result covers the whole string.
   */
  public static ByteBuffer toByteBuffer(String string) {
    ByteBuffer buffer = ByteBuffer.allocate(string.length() * 2);
    buffer.asCharBuffer().put(string);
    return buffer;
  }

  /**
   * Not synchronized and uses cacheStore directly, so the stores must already have been
   * constructed.
   */
  public void beginCacheStoreTransaction(boolean synchronous) {
    cacheStore.beginControlledTransaction(synchronous);
  }

  public void commitCacheStoreTransaction() throws TransactionException {
    cacheStore.commitControlledTransaction();
  }

  /**
   * Checked under the instance lock, so a callback either runs now or is queued before startup
   * drains the list; it is never missed.
   */
  public synchronized void callbackOnStartupComplete(Runnable callback) {
    if (started) {
      callback.run();
    } else {
      startupCallbacks.add(callback);
    }
  }

  /**
   * Hands out element ids from batches reserved in the parent's persisted map. Only the batch end
   * is saved, so after a restart the unused rest of a batch is skipped rather than reissued.
   */
  private static class RestartableElementIdSequence implements LongSequence {

    /**
     * Read once per class load from the system property named after the outer class plus
     * ".elementIdBatchSize", defaulting to 25000.
     */
    private static final long BATCH_SIZE = getBatchSize();

    private final AtomicLong sequence;
    private final String cacheName;
    private final EhcacheRestartability parent;

    private volatile long batchEnd;

    RestartableElementIdSequence(EhcacheRestartability parent, String cacheName) {
      this.parent = parent;
      this.cacheName = cacheName;

      this.batchEnd =  getNextBatch();
      // Starts at the first id of the freshly reserved batch: with batch end 25001 and batch size
      // 25000, the first id is 1.
      this.sequence = new AtomicLong(batchEnd - BATCH_SIZE);
    }

    @Override
    public long next() {
      // Ids come from a lock-free increment; the lock is taken only when an id reaches the current
      // batch end.
      long next = sequence.getAndIncrement();

      if (next >= batchEnd) {
        synchronized (this) {
          // The recheck under the lock stops a thread that arrives after another has already
          // extended the batch from reserving again. The loop keeps reserving until the end passes
          // this id, since several threads may have run past the old end.
          while (next >= batchEnd) {
            this.batchEnd = getNextBatch();
          }
        }
      }

      return next;
    }

    private long getNextBatch() {
      return parent.getNextElementIdBatch(cacheName, BATCH_SIZE);
    }

    private static long getBatchSize() {
      final long defaultBatchSize = 25000;
      return Long.getLong(EhcacheRestartability.class.getName() + ".elementIdBatchSize", defaultBatchSize);
    }
  }
}
