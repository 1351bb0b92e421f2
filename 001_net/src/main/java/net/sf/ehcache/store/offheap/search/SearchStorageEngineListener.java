/*
 * Connects one storage engine segment to the search manager, tagging every call with the segment
 * id fixed at construction. Writes index the element, frees remove its entry, and clears empty the
 * segment's index. Every event is dropped while the manager's shouldIndex is false.
 */
package net.sf.ehcache.store.offheap.search;

import com.symelia.offheapstore.storage.listener.StorageEngineListener;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.search.attribute.AttributeExtractor;

public class SearchStorageEngineListener<K> implements StorageEngineListener<K, Element> {
  private final Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();
  private final LuceneIndexedSearchManager searchManager;
  private final String cacheName;
  private final int segmentId;
  private final CacheConfiguration config;

  public SearchStorageEngineListener(LuceneIndexedSearchManager mgr, CacheConfiguration cacheConfig,
                                     int segmentId) {
    this.searchManager = mgr;
    this.segmentId = segmentId;
    this.cacheName = cacheConfig.getName();
    this.config = cacheConfig;

    // Extractors are built once from the cache's search attributes and reused for every write
    // event.
    for (Map.Entry<String, SearchAttribute> entry : cacheConfig.getSearchable().getSearchAttributes().entrySet()) {
      extractors.put(entry.getKey(), entry.getValue().constructExtractor());
    }
  }

  public void written(K key, Element value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata,
                      long newAddress) {
    if (searchManager.shouldIndex()) {
      searchManager.put(cacheName, segmentId, value, extractors, config.getDynamicExtractor());
    }
  }

  public void copied(int hash, long oldAddress, long newAddress, int metadata) {
    // Do nothing -- index operation is unaffected
  }

  /**
   * When removal is false, the entry is being replaced. The manager ignores that case, and the
   * write event that follows updates the index.
   */
  public void freed(K key, long oldEncoding, int hash, boolean removal) {
    if (searchManager.shouldIndex()) {
      searchManager.remove(cacheName, key, segmentId, removal);
    }
  }

  public void cleared() {
    if (searchManager.shouldIndex()) {
      searchManager.clear(cacheName, segmentId);
    }
  }
}
