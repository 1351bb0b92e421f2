/*
 * Keeps a Lucene-backed search index in step with an off-heap cache and runs Ehcache queries
 * against it. newSearchStorageEngineListeningFactory registers per-cache state and attaches a
 * listener to each storage engine segment. put and remove then mirror element changes into the
 * index, keyed by the serialized key bytes and the element id. executeQuery turns a StoreQuery
 * into an index search and wraps the hits as Results, fetching values from the cache lazily. A
 * clean-shutdown marker file and the shouldIndex flag decide whether an index left by an earlier
 * session is wiped or kept.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.search.AbstractNVPair;
import com.symelia.search.Configuration;
import com.symelia.search.GroupedQueryResult;
import com.symelia.search.IndexException;
import com.symelia.search.IndexQueryResult;
import com.symelia.search.LuceneIndexManager;
import com.symelia.search.NVPair;
import com.symelia.search.NonGroupedQueryResult;
import com.symelia.search.NullProcessingContext;
import com.symelia.search.ProcessingContext;
import com.symelia.search.SearchBuilder;
import com.symelia.search.SearchResult;
import com.symelia.search.Util;
import com.symelia.search.ValueID;
import com.symelia.search.aggregator.Aggregator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheStoreHelper;
import net.sf.ehcache.DiskStorePathManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.ConfigurationHelper;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.search.impl.AggregateOnlyResult;
import net.sf.ehcache.search.impl.BaseResult;
import net.sf.ehcache.search.impl.DynamicSearchChecker;
import net.sf.ehcache.search.impl.GroupedResultImpl;
import net.sf.ehcache.search.impl.ResultImpl;
import net.sf.ehcache.search.impl.ResultsImpl;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.StoreQuery;
import net.sf.ehcache.store.TxCopyingCacheStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.util.Factory;

public class LuceneIndexedSearchManager implements SearchManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexedSearchManager.class);

  /**
   * These tuning values, and the ones below, are read once at class load from system properties
   * through getProp, so changing a property later has no effect.
   */
  private static final boolean USE_COMMIT_THREAD;

  static {
    USE_COMMIT_THREAD = getProp("useCommitThread", false);
  }

  private static final boolean USE_RAM_DIR;

  static {
    USE_RAM_DIR = getProp("useRamDir", false);
  }

  private static final boolean DISABLE_FIELD_COMPRESSION;

  static {
    DISABLE_FIELD_COMPRESSION = getProp("disableLuceneFieldCompression", false);
  }

  private static final int MAX_CONCURRENT_QUERIES;

  static {
    MAX_CONCURRENT_QUERIES = getProp("maxConcurrentProperties", 4);
  }

  private static final int INDEXES_PER_CACHE;

  static {
    INDEXES_PER_CACHE = getProp("indexesPerCache", 4);
  }

  private static final int OFFHEAP_FILESYSTEM_CONCURRENCY;

  static {
    // The block-size and page-size constants are assigned here, before their declarations further
    // down. Java allows plain assignment to a later static field, and all three are set before any
    // constructor runs.
    OFFHEAP_FILESYSTEM_CONCURRENCY = getProp("offHeapFileSystemConcurrency", 4);
    OFFHEAP_FILESYSTEM_BLOCK_SIZE = getProp("offHeapFileSystemBlockSize", 1024 * 8);
    OFFHEAP_FILESYSTEM_PAGE_SIZE = getProp("offHeapFileSystemPageSize", 1024 * 256);
  }

  private static final int OFFHEAP_FILESYSTEM_BLOCK_SIZE;

  private static final int OFFHEAP_FILESYSTEM_PAGE_SIZE;

  private static final Integer MAX_MERGE_THREADS;
  static {
    // Stays null when the property is unset, so the constructor leaves the configuration's merge
    // thread setting untouched.
    Integer val = getProp("maxLuceneMergeThreads");
    if (val != null) {
      MAX_MERGE_THREADS = val;
    } else {
      MAX_MERGE_THREADS = null;
    }
  }

  private static final int MAX_BOOLEAN_CLAUSE_COUNT;

  static {
    MAX_BOOLEAN_CLAUSE_COUNT = getProp("maxBooleanClauses", 1024);
  }

  private static final Integer MAX_INDEX_RAM_BUFFER_MB;

  static {
    MAX_INDEX_RAM_BUFFER_MB = getProp("maxRAMBufferPerIndex");
  }

  /**
   * Requested from the index only when keys or values are wanted. It holds the key string made by
   * serializeToString, which executeQuery decodes back into the cache key.
   */
  private static final Set<String> EXTRA_ATTRS = Collections.singleton("__TC_KEY_FIELD");

  private static final Object[] EMPTY = new Object[0];

  private static final ProcessingContext NULL_CONTEXT = new NullProcessingContext();

  private final LuceneIndexManager     indexManager;

  /**
   * Per-cache state keyed by cache name. newSearchStorageEngineListeningFactory fills it, destroy
   * and shutdown empty it, and put and deserializeFromString need an entry to be present.
   */
  private final ConcurrentMap<String, CacheResources>           cacheResources         = new ConcurrentHashMap<String, CacheResources>();

  private static final String CLEAN_SHUTDOWN_MARKER = ".cleanShutdown";

  private final boolean useOffheapDirectory;

  private final File cleanShutdown;
  /**
   * Starts true. It is turned off only by a clean earlier shutdown of an on-disk index, and
   * recoveryComplete turns it back on.
   */
  private final AtomicBoolean shouldIndex = new AtomicBoolean(true);

  public LuceneIndexedSearchManager(DiskStorePathManager diskStorePathManager, PageSource pageSource) {
    // A page source selects an off-heap index directory. It also means no clean-shutdown marker is
    // ever written or honoured for skipping indexing.
    this.useOffheapDirectory = (pageSource != null);

    Configuration searchConfig = new Configuration(INDEXES_PER_CACHE, MAX_CONCURRENT_QUERIES, useOffheapDirectory, USE_RAM_DIR,
                                                   USE_COMMIT_THREAD, OFFHEAP_FILESYSTEM_CONCURRENCY, OFFHEAP_FILESYSTEM_BLOCK_SIZE,
                                                   OFFHEAP_FILESYSTEM_PAGE_SIZE);

    searchConfig.setDoAccessChecks(false);
    searchConfig.setMaxClauseCount(MAX_BOOLEAN_CLAUSE_COUNT);
    searchConfig.setDisableStoredFieldCompression(DISABLE_FIELD_COMPRESSION);

    if (MAX_MERGE_THREADS != null) {
      searchConfig.setMaxMergeThreadCount(MAX_MERGE_THREADS);
    }

    if (MAX_INDEX_RAM_BUFFER_MB != null) {
      searchConfig.setMaxRamBufferSize(MAX_INDEX_RAM_BUFFER_MB);
    }

    File indexDirectory = diskStorePathManager.getFile("search-index");
    cleanShutdown = diskStorePathManager.getFile(CLEAN_SHUTDOWN_MARKER);
    try {
      // Recovery decision. If the index directory exists and has no marker, the index is wiped and
      // indexing stays on. If there is a marker and the index is on disk, indexing is switched
      // off. With an off-heap directory and a marker, nothing changes.
      if (indexDirectory.isDirectory()) {
        if (!wasShutdownCleanly()) {
          LOGGER.info("Detected un-clean shutdown in the former session. Deleting existing search index files in ["+indexDirectory.getAbsolutePath()+"]");
          Util.cleanDirectory(indexDirectory);
          shouldIndex.set(true);
        } else if (!useOffheapDirectory) {
          LOGGER.info("Detected clean shutdown in the former session. Not attempting search index recovery in ["+indexDirectory.getAbsolutePath()+"]");
          shouldIndex.set(false);
        }
      }
    } catch (IOException e) {
      throw new CacheException(e);
    }

    if (useOffheapDirectory) {
      this.indexManager = new LuceneIndexManager(indexDirectory, false, new Slf4jLoggerFactory(), searchConfig, pageSource);
    } else {
      this.indexManager = new LuceneIndexManager(indexDirectory, false, new Slf4jLoggerFactory(), searchConfig);
    }
  }

  /**
   * Sends the typed schema from the cache configuration to the index. If no attribute has a
   * resolvable type, the call is skipped entirely.
   */
  private void initAttributeTypeSchema(CacheConfiguration cacheConfig) {
    String cacheName = cacheConfig.getName();
    Map<String, Class<?>> schema = getSearchSchema(cacheConfig);
    try {
      if (!schema.isEmpty()) {
          indexManager.initIndexSchema(cacheName, schema);
      }
    } catch (IndexException e) {
        throw new CacheException("Failed to initialize attribute type schema for cache " + cacheName, e);
    }
  }

  @Override
  public void startup() {
    try {
      indexManager.init();
    } catch (IOException e) {
      throw new CacheException("Failed to initialize search index", e);
    }
  }

  @Override
  public void shutdown() {
    // Per-cache state is dropped first, so any put that races with shutdown fails fast with
    // IllegalStateException.
    cacheResources.clear();
    try {
      indexManager.shutdown();
      // The marker is written only after the index manager shut down without an IndexException. An
      // IndexException is logged and not rethrown, and then no marker is created.
      if (!useOffheapDirectory) {
        createCleanShutdownFile();
      }
    } catch (IndexException e) {
      LOGGER.warn("Failed to cleanly shutdown index manager", e);
    }
  }

  @Override
  public void destroy(String cacheName) {
    destroy(cacheName, false);
  }

  @Override
  public void destroy(String cacheName, boolean keepIndexData) {
    // The cache's resources are always removed. When keepIndexData is true, only the index files
    // survive, for a later session to reuse.
    cacheResources.remove(cacheName);
    if (!keepIndexData) {
      try {
        indexManager.destroy(cacheName, NULL_CONTEXT);
      } catch (IndexException e) {
        throw new CacheException("Failed to destroy index for cache " + cacheName, e);
      }
    }
  }

  @Override
  public void clear(String cacheName, int segmentId) {
    try {
      indexManager.clear(cacheName, segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  @Override
  public boolean shouldIndex() {
    return shouldIndex.get();
  }

  @Override
  public void recoveryComplete() {
    // Deleting the marker means that a crash from here on is seen as unclean on the next start, so
    // the index is wiped.
    LOGGER.info("Search Indices recovered, deleting old clean-shutdown file and resuming normal operation.");
    cleanShutdown.delete();
    shouldIndex.set(true);
  }

  @Override
  public void put(String cacheName, int segmentId, Element element, byte[] serializedKey, Map<String, AttributeExtractor> extractors,
                  DynamicAttributesExtractor dynamicIndexer) {
    // Values come from the configured extractors first, then from the dynamic extractor. Null
    // values are dropped, so those attributes are simply absent from the index entry.
    List<NVPair> attrs = new ArrayList<NVPair>(extractors.size());
    for (Map.Entry<String, AttributeExtractor> extractor : extractors.entrySet()) {
      String name = extractor.getKey();
      Object value = extractor.getValue().attributeFor(element, name);
      if (value != null) {
        // XXX: could use common validation logic here
        attrs.add(AbstractNVPair.createNVPair(name, value));
      }
    }

    Map<String, ? extends Object> dynamicAttrs = DynamicSearchChecker.getSearchAttributes(element, extractors.keySet(), dynamicIndexer);
    for (Map.Entry<String, ? extends Object> entry : dynamicAttrs.entrySet()) {
      if (entry.getValue() != null) {
        attrs.add(AbstractNVPair.createNVPair(entry.getKey(), entry.getValue()));
      }
    }

    // Resources exist only between newSearchStorageEngineListeningFactory and destroy or shutdown.
    // Any put outside that window throws.
    CacheResources cr = cacheResources.get(cacheName);
    if (cr == null) {
        throw new IllegalStateException("Missing cache resources for cache " + cacheName);
    }
    // Dynamic attribute names are recorded even when their value was null, so getSearchAttributes
    // reports every name the dynamic extractor has produced.
    for (String attrName : dynamicAttrs.keySet()) {
        cr.knownSearchAttributes.put(attrName, new Attribute(attrName));
    }

    try {
      // The index key is the serialized key bytes turned into a String. The element id is stored
      // as the value, and executeQuery later compares it to the live element.
      indexManager.update(cacheName, serializeToString(serializedKey), new ValueID(ElementIdHelper.getId(element)),
          attrs, Collections.EMPTY_LIST, segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  @Override
  public void remove(String cacheName, Object uniqueKey, int segmentId, boolean isRemoval) {
    // Only real removals reach the index. For any other call with isRemoval false, the index entry
    // is left as it is.
    if (!isRemoval) { return; }

    try {
      indexManager.remove(cacheName, serializeToString(uniqueKey), segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  @Override
  public Results executeQuery(StoreQuery query, Map<String, AttributeExtractor> attributeExtractors, DynamicAttributesExtractor dynIndexer) {
    Cache cache = query.getCache();

    // The key field is needed for values as well, because a value is resolved by looking up the
    // cache with the decoded key.
    boolean requestExtraAttrs = query.requestsKeys() || query.requestsValues();
    final Set<String> extraAttributes;

    if (requestExtraAttrs) {
      extraAttributes = EXTRA_ATTRS;

    } else {
      extraAttributes = Collections.emptySet();
    }

    StandaloneQueryInterpreter interpreter = new StandaloneQueryInterpreter(extraAttributes);
    interpreter.process(query);
    SearchBuilder.Search search = interpreter.build();
    SearchResult<IndexQueryResult> searchResults;
    try {
      searchResults = indexManager.searchIndex(cache.getName(), -1,-1, search.getQueryStack(), false,
                                               search.isIncludeValues(), search.getAttributes(), search.getGroupByAttrs(),
                                               search.getSortAttributes(), search.getAggregatorList(), search.getMaxResults(), -1);
    } catch (IndexException e) {
      throw new SearchException(e.getMessage());
    }

    // For non-grouped queries these overall aggregates are attached to every row. For grouped
    // queries the variable is replaced per group below.
    List<Object> aggregateResults = getAggregateResults(searchResults.getAggregators());

    List<Result> resultList = new ArrayList<Result>(searchResults.getQueryResults().size());
    // Grouped and non-grouped hits need different result types and different result limits, so the
    // loop branches on this flag.
    boolean isGroupBy = !search.getGroupByAttrs().isEmpty();
    for (IndexQueryResult indexResult : searchResults.getQueryResults()) {
      // XXX: using getAttributes() probably isn't the right thing to do here
      Map<String, Object> attributes = makeAttributeMap(indexResult.getAttributes());
      BaseResult result = null;

      if (!isGroupBy) {
        final Object key;
        if (requestExtraAttrs) {
          // The key field is removed from the attribute map so it is not returned as a user
          // attribute.
          String serializedKey = (String) attributes.remove("__TC_KEY_FIELD");
          key = deserializeFromString(cache.getName(), serializedKey);
        } else {
          key = null;
        }

        // keep only the attributes the query asked for
        attributes.keySet().retainAll(search.getAttributes());

        if (search.getAttributes().isEmpty()) {
          // neither attributes, keys nor values requested: the rows carry nothing, only the aggregates count
          break;
        }

        NonGroupedQueryResult queryRes = (NonGroupedQueryResult) indexResult;
        final ValueID value = queryRes.getValue();
        result = new ResultImpl(key, value, query, attributes, EMPTY) {
          // Caches the value once it has been resolved. Being volatile lets the unlocked first
          // check below see a value published under the lock.
          private volatile Object resolvedValue;

          @Override
          protected Object basicGetValue() {
            // Double-checked lazy resolution: the cache is looked up at most once per result,
            // unless the element turned out to be missing or changed, in which case later calls
            // try again.
            Object rv = resolvedValue;
            if (rv != null) {
              return rv;
            }

            synchronized (this) {
              rv = resolvedValue;
              if (rv != null) {
                return rv;
              }

              ValueID vid = (ValueID) super.basicGetValue();

              CacheStoreHelper cacheStoreHelper = new CacheStoreHelper(cache);
              Store store = cacheStoreHelper.getStore();
              Element e;
              // A transactional copying store is asked for the old element, while other stores are
              // read with getQuiet, which does not update access statistics.
              if (store instanceof TxCopyingCacheStore) {
                  e = ((TxCopyingCacheStore) store).getOldElement(key);
              } else {
                  e = cache.getQuiet(key);
              }

              // only resolve the value if the element is still the one that was indexed
              if (e != null && ElementIdHelper.getId(e) == vid.toLong()) {
                rv = e.getObjectValue();
                resolvedValue = rv;
                return rv;
              } else {
                return null;
              }
            }
          }
        };
        result.setAggregateResults(aggregateResults);
      } else {
        // The limit for grouped results is applied here. A negative maxResults means no limit, and
        // with a limit of 3 the loop stops once three groups are collected.
        if (search.getMaxResults() >= 0 && resultList.size() == search.getMaxResults()) {
          break;
        }

        GroupedQueryResult queryRes = ((GroupedQueryResult) indexResult);

        aggregateResults = getAggregateResults(queryRes.getAggregators());

        result = new GroupedResultImpl(query, attributes, EMPTY, aggregateResults,
            makeAttributeMap(queryRes.getGroupedAttributes()));
      }

      resultList.add(result);
    }

    // When criteria matched but no rows were built, for instance because no attributes were
    // requested, a single row still carries the aggregate values.
    if (searchResults.isAnyCriteriaMatch() && resultList.isEmpty() && !aggregateResults.isEmpty()) {
      // add an AggregateOnly result.
      BaseResult result = new AggregateOnlyResult(query);
      result.setAggregateResults(aggregateResults);
      resultList.add(result);
    }

    return new ResultsImpl(resultList, query.requestsKeys(), query.requestsValues(), !query.requestedAttributes().isEmpty(),
                                     searchResults.isAnyCriteriaMatch() && !aggregateResults.isEmpty());
  }

  /**
   * Returns an immutable empty list when there are no aggregators. Otherwise it returns one result
   * per aggregator, in the same order.
   */
  private static List<Object> getAggregateResults(List<Aggregator> aggregators) {
    final List<Object> list;

    if (aggregators.isEmpty()) {
      list = Collections.emptyList();
    } else {
      list = new ArrayList<Object>(aggregators.size());
      for (Aggregator aggregator : aggregators) {
        list.add(aggregator.getResult());
      }
    }

    return list;
  }

  /**
   * When two pairs share a name, the later one overwrites the earlier one in the map.
   */
  private static Map<String, Object> makeAttributeMap(Collection<NVPair> attributes) {
    Map<String, Object> map = new HashMap<String, Object>(attributes.size());
    for (NVPair pair : attributes) {
      map.put(pair.getName(), pair.getObjectValue());
    }
    return map;
  }

  @Override
  public <T extends ListenableStorageEngine<Serializable, Element>>Factory<T>
      newSearchStorageEngineListeningFactory(final Factory<T> storageEngineFactory, Portability<Serializable> keyPortability, final CacheConfiguration cacheConfiguration)
  {
    String cacheName = cacheConfiguration.getName();

    CacheResources cr = new CacheResources(keyPortability, cacheConfiguration);
    // putIfAbsent lets concurrent or repeated calls for one cache share a single CacheResources,
    // and with it a single segment id sequence.
    CacheResources prev = cacheResources.putIfAbsent(cacheName, cr);
    if (prev != null) {
      // Portabilities are compared by identity, so a second call must pass the exact same instance
      // that was registered first.
      if (prev.getKeyPortability() != keyPortability) {
        throw new AssertionError("Observed more than one keyPortability for cache " + cacheName);
      }
      cr = prev;
    }

    final CacheResources finalCr = cr;

    // Initialize the index schema for this cache
    initAttributeTypeSchema(cacheConfiguration);

    // Each engine created by this factory gets its own listener and the next segment id, so for
    // one cache the segments are numbered 0, 1, 2 and so on.
    return new Factory<T>() {
      @Override
      public T newInstance() {
        T storageEngine = storageEngineFactory.newInstance();
        storageEngine.registerListener(new SearchStorageEngineListener<Serializable>(LuceneIndexedSearchManager.this,
            cacheConfiguration, finalCr.getNextSegmentId()));
        return storageEngine;
      }
    };
  }

  @Override
  public Set<Attribute> getSearchAttributes(String cacheName) {
    CacheResources cr = this.cacheResources.get(cacheName);
    if (cr == null) {
      return Collections.<Attribute>emptySet();
    } else {
      // Returns a copy, so callers never see attributes that are added later by concurrent puts.
      return new HashSet<Attribute>(cr.knownSearchAttributes.values());
    }
  }

  private static class CacheResources {

    private final AtomicInteger          segmentIdSequence = new AtomicInteger();
    private final Portability<Serializable> keyPortability;
    /**
     * Seeded with the configured search attributes, then extended by put with every dynamic
     * attribute name it encounters.
     */
    private final ConcurrentMap<String, Attribute> knownSearchAttributes;

    private CacheResources(Portability<Serializable> keyPortability, CacheConfiguration cfg) {
      this.keyPortability = keyPortability;
      knownSearchAttributes = new ConcurrentHashMap<String, Attribute>(cfg.getSearchAttributes().size());
      for (SearchAttribute sa : cfg.getSearchAttributes().values()) {
        knownSearchAttributes.put(sa.getName(), new Attribute(sa.getName()));
      }
    }

    private Portability<Serializable> getKeyPortability() {
      return keyPortability;
    }

    private int getNextSegmentId() {
      return segmentIdSequence.getAndIncrement();
    }

  }

  private boolean wasShutdownCleanly() {
    return cleanShutdown.exists();
  }

  private void createCleanShutdownFile() {
    try {
      LOGGER.info("Creating clean-shutdown file in ["+cleanShutdown.getAbsolutePath()+"]");
      // createNewFile returns false without an error when the marker already exists, so a repeated
      // shutdown is harmless.
      cleanShutdown.createNewFile();
    } catch (IOException e) {
      throw new CacheException("Failed to create the clean-shutdown file " + e);
    }
  }
  /**
   * The property name is this class's fully qualified name plus "." and prop. parseBoolean gives
   * true only for "true" in any letter case, and any other value gives false.
   */
  private static boolean getProp(String prop, boolean defaultValue) {
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    String val = System.getProperty(sysProp);
    if (val != null) { return Boolean.parseBoolean(val.trim()); }

    return defaultValue;
  }

  private static int getProp(String prop, int defaultValue) {
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    // Integer.getInteger returns the default when the property is unset or is not a valid integer.
    return Integer.getInteger(sysProp, defaultValue);
  }

  /**
   * Returns null when the property is unset or invalid, which lets callers tell that apart from
   * any real value.
   */
  private static Integer getProp(String prop) {
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    return Integer.getInteger(sysProp);
  }

  private static String serializeToString(Object key) {
    byte[] buf = (byte[]) key;
    StringBuilder sb = new StringBuilder(buf.length);
    for (byte b : buf) {
      sb.append((char) (b & 0xff));
    }
    return sb.toString();
  }

  /**
   * Reverses serializeToString by taking the low eight bits of each char. The cache must still
   * have resources registered, because its key portability decodes the bytes.
   */
  private Serializable deserializeFromString(String cacheName, String serializedKey) {
    char[] buf = serializedKey.toCharArray();
    byte[] dest = new byte[buf.length];
    int i = 0;
    for (char c : buf) {
      dest[i++] = (byte) (c & 0xff);
    }
    return cacheResources.get(cacheName).getKeyPortability().decode(ByteBuffer.wrap(dest));
  }
  
  /**
   * Attributes whose type ConfigurationHelper cannot resolve are left out. The result is
   * read-only, and it is empty when no types resolve.
   */
  private Map<String, Class<?>> getSearchSchema(CacheConfiguration forCache) {
    Map<String, Class<?>> schema = new HashMap<String, Class<?>>();
    
    for (Map.Entry<String, SearchAttribute> sa : forCache.getSearchAttributes().entrySet()) {
      String attrName = sa.getKey();
      Class<?> attrType = ConfigurationHelper.getSearchAttributeType(sa.getValue(), forCache.getClassLoader());
      if (attrType == null) {
        continue;
      }
      
      schema.put(attrName, attrType);
    }
    
    return Collections.unmodifiableMap(schema);
  }

}
