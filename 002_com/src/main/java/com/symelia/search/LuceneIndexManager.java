package com.symelia.search;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

import com.symelia.offheapstore.paging.PageSource;

import org.apache.lucene.search.BooleanQuery;

/**
 * Keeps one Lucene index per cache: on disk in a directory per cache under the index directory,
 * or in memory as the {@link Configuration} says. Documents are keyed by the cache key and carry
 * the segment id they were written for. A shutdown commits every index, and a manager opened later
 * on the same directory finds them again.
 */
public class LuceneIndexManager {

  private final File indexDir;
  private final Configuration config;
  private final Logger logger;
  private final PageSource offHeapPages;
  private final Semaphore queries;
  /**
   * A daemon thread, so it does not keep the JVM alive; the commit tasks of all caches share it.
   */
  private final Timer timer = new Timer("search-index-commit", true);
  private final ConcurrentMap<String, CacheIndex> indexes = new ConcurrentHashMap<String, CacheIndex>();

  /**
   * @param unused callers pass false; not read
   */
  public LuceneIndexManager(File indexDir, boolean unused, LoggerFactory loggerFactory, Configuration config) {
    this(indexDir, unused, loggerFactory, config, null);
  }

  /**
   * When the configuration asks for an off-heap directory, each cache's index keeps its files in
   * pages of the page source (and nothing on disk); else as the 4-argument form.
   *
   * @param unused callers pass false; not read
   */
  public LuceneIndexManager(File indexDir, boolean unused, LoggerFactory loggerFactory, Configuration config, PageSource pageSource) {
    // Without the off-heap setting this stays null, so in-memory indexes fall back to the heap.
    this.offHeapPages = config.isOffHeapDirectory() ? pageSource : null;
    this.indexDir = indexDir;
    this.config = config;
    this.logger = loggerFactory.getLogger(LuceneIndexManager.class);
    // Bounds concurrent searches only; updates and removals are not limited.
    this.queries = new Semaphore(config.getMaxConcurrentQueries());
    // A static Lucene setting, applied to the whole JVM.
    BooleanQuery.setMaxClauseCount(config.getMaxClauseCount());
  }

  /**
   * Creates the index directory and opens the cache indexes already in it.
   */
  public void init() throws IOException {
    // In memory, nothing survives to reopen; each index is created on first use.
    if (config.isInMemory()) {
      return;
    }
    if (!indexDir.isDirectory() && !indexDir.mkdirs()) {
      throw new IOException("Cannot create search index directory " + indexDir.getAbsolutePath());
    }
    for (File dir : indexDir.listFiles()) {
      if (dir.isDirectory()) {
        // Subdirectory names are cache names URL-encoded by dirOf, decoded with the same charset.
        String cacheName = URLDecoder.decode(dir.getName(), "UTF-8");
        indexes.put(cacheName, new CacheIndex(cacheName, dir, null, config, timer, logger));
        logger.info("Opened search index of cache " + cacheName + " in " + dir.getAbsolutePath());
      }
    }
  }

  /**
   * Records the types of the cache's attributes; may be called again with the same or more.
   */
  public void initIndexSchema(String cacheName, Map<String, Class<?>> schema) throws IndexException {
    CacheIndex index = index(cacheName);
    for (Map.Entry<String, Class<?>> e : schema.entrySet()) {
      // Without force, an attribute already known with another type throws.
      index.define(e.getKey(), e.getValue(), false);
    }
  }

  /**
   * Indexes the key with its value id and attributes, replacing what the key had.
   *
   * @param otherAttributes callers pass an empty list; not read
   */
  public void update(String cacheName, String key, ValueID value, List<NVPair> attributes, List<NVPair> otherAttributes,
                     int segmentId, ProcessingContext context) throws IndexException {
    try {
      index(cacheName).update(key, value, attributes, segmentId);
    } catch (IOException e) {
      throw new IndexException("Failed to index a key of cache " + cacheName, e);
    }
  }

  public void remove(String cacheName, String key, int segmentId, ProcessingContext context) throws IndexException {
    try {
      index(cacheName).remove(key);
    } catch (IOException e) {
      throw new IndexException("Failed to remove a key of cache " + cacheName, e);
    }
  }

  /**
   * Removes every key written for that segment.
   */
  public void clear(String cacheName, int segmentId, ProcessingContext context) throws IndexException {
    try {
      index(cacheName).clear(segmentId);
    } catch (IOException e) {
      throw new IndexException("Failed to clear segment " + segmentId + " of cache " + cacheName, e);
    }
  }

  /**
   * Runs a query on the cache's index; see {@link SearchBuilder} for the arguments. The key is among
   * the attributes as {@code __TC_KEY_FIELD} when that name is asked for.
   *
   * @param requesterId callers pass -1; not read
   * @param queryId callers pass -1; not read
   * @param batchLimit callers pass -1; not read
   */
  public SearchResult<IndexQueryResult> searchIndex(String cacheName, long requesterId, long queryId, List<Object> queryStack,
                                                    boolean includeKeys, boolean includeValues, Set<String> attributes,
                                                    Set<String> groupBy, List<NVPair> sortAttributes,
                                                    List<NVPair> aggregators, int maxResults, int batchLimit)
      throws IndexException {
    try {
      queries.acquire();
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching the exception cleared.
      Thread.currentThread().interrupt();
      throw new IndexException("Interrupted while waiting to query cache " + cacheName, e);
    }
    try {
      return index(cacheName).search(queryStack, includeKeys, includeValues, attributes, groupBy, sortAttributes,
          aggregators, maxResults);
    } catch (IOException e) {
      throw new IndexException("Failed to query cache " + cacheName, e);
    } finally {
      queries.release();
    }
  }

  /**
   * Commits and closes every index.
   */
  public void shutdown() throws IndexException {
    // No background commit starts after this, so none runs while the indexes close.
    timer.cancel();
    List<String> failed = new ArrayList<String>();
    // One failure does not stop the others from closing; the failed names are reported together at
    // the end.
    for (Map.Entry<String, CacheIndex> e : indexes.entrySet()) {
      try {
        e.getValue().close(true);
      } catch (IOException ex) {
        logger.error("Failed to close search index of cache " + e.getKey(), ex);
        failed.add(e.getKey());
      }
    }
    // Cleared even after failures, so later calls open fresh indexes.
    indexes.clear();
    if (!failed.isEmpty()) {
      throw new IndexException("Failed to close the search indexes of " + failed);
    }
  }

  /**
   * Closes the cache's index and deletes its data.
   */
  public void destroy(String cacheName, ProcessingContext context) throws IndexException {
    try {
      CacheIndex index = indexes.remove(cacheName);
      if (index != null) {
        // With false, uncommitted changes are dropped before the files are deleted.
        index.close(false);
      }
      File dir = config.isInMemory() ? null : dirOf(cacheName);
      if (dir != null && dir.isDirectory()) {
        Util.cleanDirectory(dir);
        // The directory is emptied first, since File.delete removes only an empty directory.
        if (!dir.delete()) {
          throw new IOException("Cannot delete " + dir.getAbsolutePath());
        }
      }
    } catch (IOException e) {
      throw new IndexException("Failed to destroy the search index of cache " + cacheName, e);
    }
  }

  /**
   * The lock-free read covers the common case; the recheck under the lock opens at most one index
   * per cache.
   */
  private CacheIndex index(String cacheName) throws IndexException {
    CacheIndex index = indexes.get(cacheName);
    if (index != null) {
      return index;
    }
    synchronized (indexes) {
      index = indexes.get(cacheName);
      if (index == null) {
        try {
          index = new CacheIndex(cacheName, config.isInMemory() ? null : dirOf(cacheName), offHeapPages, config, timer, logger);
        } catch (IOException e) {
          throw new IndexException("Failed to open the search index of cache " + cacheName, e);
        }
        indexes.put(cacheName, index);
      }
      return index;
    }
  }

  private File dirOf(String cacheName) throws IOException {
    // URL-encoding makes any cache name a single file name, so "a/b" becomes "a%2Fb".
    return new File(indexDir, URLEncoder.encode(cacheName, "UTF-8"));
  }

  /**
   * The type of an attribute's values, as the schema records it.
   */
  public static final class AttributeProperties {
    private final ValueType type;
    private final String enumClass;

    AttributeProperties(ValueType type, String enumClass) {
      this.type = type;
      this.enumClass = enumClass;
    }

    static AttributeProperties of(Class<?> c) throws IndexException {
      ValueType type = ValueType.of(c);
      // An enum constant with a body has an anonymous subclass that is not itself an enum, so its
      // superclass names the enum type.
      return new AttributeProperties(type, type != ValueType.ENUM ? null : (c.isEnum() ? c : c.getSuperclass()).getName());
    }

    ValueType getType() {
      return type;
    }

    String getEnumClass() {
      return enumClass;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof AttributeProperties && type == ((AttributeProperties) o).type
          && (enumClass == null ? ((AttributeProperties) o).enumClass == null : enumClass.equals(((AttributeProperties) o).enumClass));
    }

    @Override
    public int hashCode() {
      // Hashes on the type only, which stays consistent with equals.
      return type.hashCode();
    }

    @Override
    public String toString() {
      // This is the form the CacheIndex constructor parses back from commit data, split at the
      // first colon.
      return enumClass == null ? type.name() : type.name() + ":" + enumClass;
    }
  }
}
