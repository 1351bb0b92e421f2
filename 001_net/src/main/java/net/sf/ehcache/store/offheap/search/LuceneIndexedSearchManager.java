/*
 * Maintains a search index over off-heap cache storage and answers queries against it. Storage
 * engines built through newSearchStorageEngineListeningFactory each get a listener with its own
 * segment id. That listener calls put, remove and clear as entries are written, freed or cleared,
 * and each index entry stores the element's serialized key and its element id. executeQuery turns
 * a StoreQuery into a search through StandaloneQueryInterpreter, runs it on the index manager and
 * wraps the hits as results whose values are fetched lazily from the cache. A marker file written
 * at shutdown of a disk-based index decides, at the next construction, whether old index files are
 * wiped or kept. The shouldIndex flag pauses listener updates until recoveryComplete runs.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.util.Factory;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.DiskStorePathManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.config.CacheConfiguration;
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
import net.sf.ehcache.store.StoreQuery;
import net.sf.ehcache.terracotta.SerializationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneIndexedSearchManager implements SearchManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexedSearchManager.class);

  // Configuration of the underlying lucene search module (terracotta-search jar)
  private static final boolean USE_COMMIT_THREAD        = getProp("useCommitThread", false);
  private static final boolean USE_RAM_DIR              = getProp("useRamDir", false);
  private static final int MAX_CONCURRENT_QUERIES       = getProp("maxConcurrentProperties", 4);
  private static final int INDEXES_PER_CACHE            = getProp("indexesPerCache", 4);
  private static final int OFFHEAP_FILESYSTEM_CONCURRENCY = getProp("offHeapFileSystemConcurrency", 4);
  private static final int OFFHEAP_FILESYSTEM_BLOCK_SIZE = getProp("offHeapFileSystemBlockSize", 8192);
  private static final int OFFHEAP_FILESYSTEM_PAGE_SIZE = getProp("offHeapFileSystemPageSize", 256 * 1024);

  /**
   * The only attribute added beyond the query's own when keys or values are wanted; its value is
   * the serialized key that executeQuery turns back into a key object.
   */
  private static final Set<String> EXTRA_ATTRS = Collections.singleton("__TC_KEY_FIELD");

  private static final Object[] EMPTY = new Object[0];
  private static final ProcessingContext NULL_CONTEXT = new NullProcessingContext();

  private final LuceneIndexManager indexManager;
  private final ConcurrentMap<String, CacheResources> cacheResources = new ConcurrentHashMap<String, CacheResources>();
  private static final String CLEAN_SHUTDOWN_MARKER = ".cleanShutdown";
  /**
   * True when a page source was given. The index then lives off-heap, no clean-shutdown marker is
   * written, and a marker found at startup does not pause indexing.
   */
  private final boolean useOffheapDirectory;
  private final File cleanShutdown;

  /**
   * Starts true. It becomes false only when a disk-based index left by a clean shutdown is kept,
   * and recoveryComplete sets it back to true; listeners skip every index update while it is
   * false.
   */
  private final AtomicBoolean shouldIndex = new AtomicBoolean(true);

  public LuceneIndexedSearchManager(DiskStorePathManager diskStorePathManager, PageSource pageSource) {
    this.useOffheapDirectory = pageSource != null;

    Configuration searchConfig = new Configuration(
                                                   INDEXES_PER_CACHE,
                                                   MAX_CONCURRENT_QUERIES,
                                                   this.useOffheapDirectory,
                                                   USE_RAM_DIR,
                                                   USE_COMMIT_THREAD,
                                                   OFFHEAP_FILESYSTEM_CONCURRENCY,
                                                   OFFHEAP_FILESYSTEM_BLOCK_SIZE,
                                                   OFFHEAP_FILESYSTEM_PAGE_SIZE);
    searchConfig.setDoAccessChecks(false);

    // Both the index directory and the marker come from the disk store path, so their state on
    // disk carries over between runs.
    File indexDirectory = diskStorePathManager.getFile("search-index");
    this.cleanShutdown = diskStorePathManager.getFile(CLEAN_SHUTDOWN_MARKER);
    try {
      // No directory keeps indexing on. Directory without marker means the last run ended
      // uncleanly, so files are wiped and indexing stays on. Directory with marker on disk keeps
      // the files and pauses indexing until recoveryComplete. Directory with marker off-heap
      // changes nothing.
      if (indexDirectory.isDirectory()) {
        if (!wasShutdownCleanly()) {
          LOGGER.info("Detected un-clean shutdown in the former session. Deleting existing search index files in ["
                      + indexDirectory.getAbsolutePath()
                      + "]");
          Util.cleanDirectory(indexDirectory);
          shouldIndex.set(true);
        } else if (!this.useOffheapDirectory) {
          // clean shutdown of disk-store. Normal operation.
          LOGGER.info("Detected clean shutdown in the former session. Not attempting search index recovery in ["
                      + indexDirectory.getAbsolutePath()
                      + "]");
          shouldIndex.set(false);
        }
      }
    } catch (IOException e) {
      throw new CacheException(e);
    }
    // Only the off-heap variant is given the page source; the disk-based variant gets none.
    if (this.useOffheapDirectory) {
      indexManager = new LuceneIndexManager(indexDirectory, false, new Slf4jLoggerFactory(), searchConfig, pageSource);
    } else {
      indexManager = new LuceneIndexManager(indexDirectory, false, new Slf4jLoggerFactory(), searchConfig);
    }
  }

  public void startup() {
    try {
      indexManager.init();
    } catch (IOException e) {
      throw new CacheException("Failed to initialize search index", e);
    }
  }

  /**
   * The marker is written only after the index manager has shut down, so finding it at the next
   * start means shutdown got this far. Clearing cacheResources also restarts segment ids at 0 for
   * caches registered afterwards.
   */
  public void shutdown() {
    cacheResources.clear();
    indexManager.shutdown();
    if (!useOffheapDirectory) {
      createCleanShutdownFile();
    }
  }

  /**
   * Dropping the cache's resources as well as its index lets a later cache of the same name
   * register a different key portability without the AssertionError.
   */
  public void destroy(String cacheName) {
    cacheResources.remove(cacheName);
    indexManager.destroy(cacheName);
  }

  public void clear(String cacheName, int segmentId) {
    try {
      indexManager.clear(cacheName, segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  public boolean shouldIndex() {
    return shouldIndex.get();
  }

  /**
   * Deleting the marker means a crash after recovery is seen as unclean at the next start, so the
   * index is wiped rather than reused.
   */
  public void recoveryComplete() {
    LOGGER.info("Search Indices recovered, deleting old clean-shutdown file and resuming normal operation.");
    // delete the clean shutdown marker when the recovery is complete (it will be re-added on clean disk-store shutdown).
    cleanShutdown.delete();
    shouldIndex.set(true);
  }

  /**
   * Builds one element's attribute list and writes it under the element's serialized key. The
   * element id goes in as the ValueID, which executeQuery later compares with the live element to
   * detect replacement since indexing.
   */
  public void put(String cacheName, int segmentId, Element element, Map<String, AttributeExtractor> extractors, DynamicAttributesExtractor dynamicIndexer) {
    List<NVPair> attrs = new ArrayList<NVPair>(extractors.size());
    for (Map.Entry<String, AttributeExtractor> extractor : extractors.entrySet()) {
      String name = extractor.getKey();
      Object value = extractor.getValue().attributeFor(element, name);
      // An extractor returning null leaves that attribute out of the entry entirely.
      if (value != null) {
        attrs.add(AbstractNVPair.createNVPair(name, value));
      }
    }

    // dynamic attributes
    Map<String, ? extends Object> dynamicAttrs = DynamicSearchChecker.getSearchAttributes(element, extractors.keySet(), dynamicIndexer);
    for (Map.Entry<String, ? extends Object> entry : dynamicAttrs.entrySet()) {
      attrs.add(AbstractNVPair.createNVPair(entry.getKey(), entry.getValue()));
    }

    // A failed index write surfaces as an unchecked CacheException to whoever triggered the
    // storage event.
    try {
      indexManager.update(cacheName, serializeKey(element.getObjectKey()), new ValueID(ElementIdHelper.getId(element)), attrs,
                          Collections.emptyList(), segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  public void remove(String cacheName, Object uniqueKey, int segmentId, boolean isRemoval) {
    // update search index for removes only
    // for updates search index will be updated via
    // update() method
    if (!isRemoval) { return; }
    // The key is serialized the same way as in put, so the string matches the one the entry was
    // stored under.
    try {
      indexManager.remove(cacheName, serializeKey(uniqueKey), segmentId, NULL_CONTEXT);
    } catch (IndexException e) {
      throw new CacheException(e);
    }
  }

  public Results executeQuery(final String cacheName, final StoreQuery query, final Map<String, AttributeExtractor> attributeExtractors) {
    final Cache cache = query.getCache();

    // Values need the key too, because they are later looked up in the cache by key.
    boolean requestExtraAttrs = query.requestsKeys() || query.requestsValues();
    Set<String> extraAttributes;
    if (requestExtraAttrs) {
      extraAttributes = EXTRA_ATTRS;
    } else {
      extraAttributes = Collections.emptySet();
    }

    // process must run before build, since process is what feeds the builder.
    StandaloneQueryInterpreter interpreter = new StandaloneQueryInterpreter(extraAttributes);
    interpreter.process(query);
    SearchBuilder.Search search = interpreter.build();

    SearchResult<IndexQueryResult> searchResults;
    try {

      searchResults = indexManager.searchIndex(cacheName,
                                               search.getQueryStack(),
                                               false,
                                               search.isIncludeValues(),
                                               search.getAttributes(),
                                               search.getGroupByAttrs(),
                                               search.getSortAttributes(),
                                               search.getAggregatorList(),
                                               search.getMaxResults());
    } catch (IndexException e) {
      throw new SearchException(e.getMessage());
    }

    // These are the whole-search aggregates. The grouped branch replaces them with each group's
    // own, so after the loop they still hold whole-search values only when no group was returned.
    List<Object> aggregateResults = getAggregateResults(searchResults.getAggregators());
    List<Result> resultList = new ArrayList<Result>(searchResults.getQueryResults().size());
    boolean isGroupBy = !search.getGroupByAttrs().isEmpty();

    for (IndexQueryResult indexResult : searchResults.getQueryResults()) {
      Map<String, Object> attributes = makeAttributeMap(indexResult.getAttributes());

      final BaseResult result;

      // The key field is taken out of the attribute map so it is not reported as a user attribute.
      // It is deserialized only when keys or values were requested; otherwise the key is null.
      if (!isGroupBy) {
        String serializedKey = (String) attributes.remove("__TC_KEY_FIELD");
        final Object key = requestExtraAttrs ? deserializeKey(serializedKey) : null;
        NonGroupedQueryResult queryRes = (NonGroupedQueryResult) indexResult;
        ValueID value = queryRes.getValue();

        // Values resolve lazily through double-checked locking on the volatile field. Only a
        // non-null value is cached, so a call that returned null looks in the cache again next
        // time.
        result = new ResultImpl(key, value, query, attributes, EMPTY) {
          private volatile Object resolvedValue;

          @Override
          public Object getValue() throws SearchException {
            Object rv = resolvedValue;
            if (rv != null) { return rv; }

            synchronized (this) {
              rv = resolvedValue;
              if (rv != null) { return rv; }

              ValueID vid = (ValueID) super.getValue();

              // getQuiet reads the element without updating its access statistics.
              Element e = cache.getQuiet(key);

              // only resolve the value if the cached element is still the indexed one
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
        // group by result
        if (search.getMaxResults() >= 0) {
          // don't need more results than max
          if (resultList.size() == search.getMaxResults()) { break; }
        }

        GroupedQueryResult queryRes = (GroupedQueryResult) indexResult;
        aggregateResults = getAggregateResults(queryRes.getAggregators());
        result = new GroupedResultImpl(query, attributes, EMPTY, aggregateResults, makeAttributeMap(queryRes.getGroupedAttributes()));
      }
      resultList.add(result);
    }

    // Covers criteria that matched entries but returned no rows, for example a query asking only
    // for aggregates; a single AggregateOnlyResult then carries the aggregates.
    if ((searchResults.isAnyCriteriaMatch()) && (searchResults.getQueryResults().isEmpty()) && (!aggregateResults.isEmpty())) {
      BaseResult aggOnly = new AggregateOnlyResult(query);
      aggOnly.setAggregateResults(aggregateResults);
      resultList.add(aggOnly);
    }

    return new ResultsImpl(resultList, query.requestsKeys(),
                           query.requestsValues(), !query.requestedAttributes().isEmpty(),
                           searchResults.isAnyCriteriaMatch() && (!aggregateResults.isEmpty()));
  }

  /**
   * With no aggregators the result is an empty list, which is what the aggregate-only checks in
   * executeQuery test with isEmpty.
   */
  private static List<Object> getAggregateResults(List<Aggregator> aggregators) {
    if (aggregators.isEmpty()) { return Collections.emptyList(); }

    List<Object> list = new ArrayList<Object>(aggregators.size());
    for (Aggregator aggregator : aggregators) {
      list.add(aggregator.getResult());
    }
    return list;
  }

  /**
   * If two pairs share a name, the later one overwrites the earlier.
   */
  private static Map<String, Object> makeAttributeMap(Collection<NVPair> attributes) {
    Map<String, Object> map = new HashMap<String, Object>(attributes.size());

    for (NVPair pair : attributes) {
      map.put(pair.getName(), pair.getObjectValue());
    }

    return map;
  }

  /**
   * Registers resources once per cache name and returns a factory. Every engine it creates gets a
   * listener with the next segment id (0, 1, 2 and so on), and put, remove and clear use that id
   * to address the engine's part of the index.
   */
  public <T extends ListenableStorageEngine<Serializable, Element>> Factory<T> newSearchStorageEngineListeningFactory(final Factory<T> storageEngineFactory, Portability<Serializable> keyPortability, final CacheConfiguration cacheConfiguration) {
    String cacheName = cacheConfiguration.getName();

    CacheResources cr = new CacheResources(keyPortability);

    // Concurrent registrations of one cache share a single sequence through putIfAbsent. A later
    // call must pass the same portability instance, compared by identity, or it fails.
    CacheResources prev = cacheResources.putIfAbsent(cacheName, cr);
    if (prev != null) {
      if (prev.getKeyPortability() != keyPortability) { throw new AssertionError("Observed more than one keyPortability for cache " + cacheName); }
      cr = prev;
    }

    // this needs to be final for our anonymous factory below
    final CacheResources finalCr = cr;
    return new Factory<T>() {
      public T newInstance() {
        T storageEngine = storageEngineFactory.newInstance();
        storageEngine.registerListener(new SearchStorageEngineListener(LuceneIndexedSearchManager.this,
                                                                                                  cacheConfiguration,
                                                                                                  finalCr.getNextSegmentId()));
        return storageEngine;
      }
    };
  }

  private static class CacheResources {
    private final AtomicInteger segmentIdSequence = new AtomicInteger();
    private final Portability<Serializable> keyPortability;

    CacheResources(Portability<Serializable> keyPortability) {
      this.keyPortability = keyPortability;
    }

    Portability<Serializable> getKeyPortability() {
      return keyPortability;
    }

    int getNextSegmentId() {
      // getAndIncrement gives every caller a distinct id even under concurrent calls, starting at
      // 0.
      return segmentIdSequence.getAndIncrement();
    }
  }

  private boolean wasShutdownCleanly() {
    return cleanShutdown.exists();
  }

  private void createCleanShutdownFile() {
    try {
      LOGGER.info("Creating clean-shutdown file in [" + cleanShutdown.getAbsolutePath() + "]");
      // createNewFile just returns false, without an exception, if the marker already exists.
      cleanShutdown.createNewFile();
    } catch (IOException e) {
      throw new CacheException("Failed to create the clean-shutdown file " + e);
    }
  }

  private static boolean getProp(String prop, boolean defaultValue) {
    // For example, prop "indexesPerCache" reads the property
    // net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager.indexesPerCache.
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    String val = System.getProperty(sysProp);
    if (val != null) {
      // Only "true", ignoring case, gives true. Any other value that is set, such as "yes", gives
      // false rather than the default.
      return Boolean.parseBoolean(val.trim());
    } else {
      return defaultValue;
    }
  }

  private static int getProp(String prop, int defaultValue) {
    String sysProp = LuceneIndexedSearchManager.class.getName() + "." + prop;
    // Integer.getInteger returns the default when the property is absent or not a valid integer.
    return Integer.getInteger(sysProp, defaultValue);
  }

  /**
   * The index stores keys as strings, so put, remove and the key field of results all go through
   * this string form.
   */
  private static String serializeKey(Object key) {
    try {
      return SerializationHelper.serializeToString(key);
    } catch (IOException e) {
      throw new CacheException(e);
    }
  }

  private static Object deserializeKey(String key) {
    try {
      return SerializationHelper.deserializeFromString(key);
    } catch (IOException e) {
      throw new CacheException(e);
    } catch (ClassNotFoundException e) {
      throw new CacheException(e);
    }
  }
}
