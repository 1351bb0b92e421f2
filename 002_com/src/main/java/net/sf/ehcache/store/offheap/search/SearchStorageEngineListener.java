/*
 * Keeps a search index in step with one storage segment by reacting to storage-engine callbacks.
 * Writes and recovered entries are added to the index, freed entries are removed, and a clear
 * drops everything indexed for this cache and segment. The constructor reads the cache
 * configuration once to build one extractor per search attribute and a copy handler. Each of these
 * index actions runs only while the search manager's shouldIndex() returns true.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.offheapstore.storage.listener.RecoveryStorageEngineListener;
import com.symelia.offheapstore.storage.listener.RuntimeStorageEngineListener;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.store.CopyStrategyHandler;
import net.sf.ehcache.transaction.SoftLockID;

public class SearchStorageEngineListener<K> implements RuntimeStorageEngineListener<K, Element>, RecoveryStorageEngineListener<K, Element> {

  /**
   * Maps each configured search attribute name to its extractor. The map is built once in the
   * constructor and passed on every index put.
   */
  private final Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();
  private final LuceneIndexedSearchManager searchManager;
  private final String cacheName;
  private final int segmentId;
  private final CacheConfiguration config;
  private final CopyStrategyHandler copyStrategyHandler;

  public SearchStorageEngineListener(LuceneIndexedSearchManager searchManager, CacheConfiguration cacheConfig, int segmentId) {
    this.searchManager = searchManager;
    this.segmentId = segmentId;
    this.cacheName = cacheConfig.getName();
    this.config = cacheConfig;
    // The element given to the index goes through the cache's copy-on-read and copy-on-write
    // settings, using the same copy strategy and class loader as the cache.
    this.copyStrategyHandler = new CopyStrategyHandler(
            cacheConfig.isCopyOnRead(), cacheConfig.isCopyOnWrite(),
            cacheConfig.getCopyStrategy(), cacheConfig.getClassLoader());
    // Requires a searchable configuration, because getSearchable() is dereferenced with no null
    // check.
    for (Map.Entry<String, SearchAttribute> entry : cacheConfig.getSearchable().getSearchAttributes().entrySet()) {
      extractors.put(entry.getKey(), entry.getValue().constructExtractor(cacheConfig.getClassLoader()));
    }
  }

  /**
   * The key callable and the binary value are not used. The value is deserialized and its own key
   * is taken, and the entry is then sent through written(), so recovered entries are indexed the
   * same way as live writes. Checked exceptions from the callable are wrapped in RuntimeException,
   * while runtime exceptions pass through unchanged.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void recovered(Callable<? extends K> key, Callable<? extends Element> value, ByteBuffer binaryKey,
                        ByteBuffer binaryValue, int hash, int metadata, long encoding) {
    try {
      Element e = value.call();
      this.written((K)e.getObjectKey(), e, binaryKey, binaryValue, hash, metadata, encoding);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void written(K key, Element value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata, long encoding) {
    if (searchManager.shouldIndex()) {
      boolean isXa = value.getObjectValue() instanceof SoftLockID;
      // Special cases if the element is a SoftLockID we need to get the old value from
      // that object
      if (isXa) {
        // A SoftLockID value is a transactional placeholder, so the old element it carries is
        // indexed instead. If the placeholder has no old element, nothing is indexed.
        SoftLockID sl = (SoftLockID) value.getObjectValue();
        value = sl.getOldElement();
        if (value == null) {
          return;
        }
      }

      // The index key is the raw key bytes. freed() derives the same bytes from its binaryKey, so
      // a later remove matches this put.
      searchManager.put(cacheName, segmentId, copyStrategyHandler.copyElementForReadIfNeeded(value),
              getBytes(binaryKey), extractors, config.getDynamicExtractor());
    }
  }

  /**
   * The index is keyed by key bytes and not by storage encoding, so moving an entry to a new
   * encoding needs no index change.
   */
  @Override
  public void copied(int hash, long oldEncoding, long newEncoding, int metadata) {
    // no-op
  }

  @Override
  public void freed(long encoding, int hash, ByteBuffer binaryKey, boolean removed) {
    if (searchManager.shouldIndex()) {
      searchManager.remove(cacheName, getBytes(binaryKey), segmentId, removed);
    }
  }

  @Override
  public void cleared() {
    if (searchManager.shouldIndex()) {
      searchManager.clear(cacheName, segmentId);
    }
  }

  /**
   * Returns the heap buffer's backing array itself when the buffer spans all of it: offset 0 and
   * remaining equal to the array length, which forces position 0. For example, a wrapped 16-byte
   * array with position 0 and limit 16 is returned as is. Any other buffer, such as a direct
   * buffer or a slice, is copied from position to limit. That copy advances the caller's buffer
   * position, while the no-copy path leaves the position alone.
   */
  private static byte[] getBytes(ByteBuffer buf) {
    if (buf.hasArray() && buf.arrayOffset() == 0 && buf.remaining() == buf.array().length) {
      return buf.array();
    } else {
      byte[] rv = new byte[buf.remaining()];
      buf.get(rv);
      return rv;
    }
  }
}
