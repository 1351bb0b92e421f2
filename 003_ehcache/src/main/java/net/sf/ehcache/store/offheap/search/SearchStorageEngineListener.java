/*
 * Keeps a search index in step with an off-heap storage engine by reacting to its events. Each
 * written or recovered entry is put into the index through LuceneIndexedSearchManager, each freed
 * entry is removed, and a clear empties this segment's index. The constructor builds one attribute
 * extractor per configured search attribute and a copy strategy handler, and every later put
 * reuses them. Every index call is skipped unless shouldIndex() reports true, and keys reach the
 * index only as their serialized bytes.
 */
package net.sf.ehcache.store.offheap.search;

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

import com.symelia.offheapstore.storage.listener.RecoveryStorageEngineListener;
import com.symelia.offheapstore.storage.listener.RuntimeStorageEngineListener;

public class SearchStorageEngineListener<K> implements RuntimeStorageEngineListener<K, Element>,
        RecoveryStorageEngineListener<K, Element> {

  /**
   * Keyed by search attribute name; filled once in the constructor and handed unchanged to every
   * put.
   */
  private final Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();
  private final LuceneIndexedSearchManager searchManager;
  private final String cacheName;
  /**
   * Tags every put, remove and clear, so each listener touches only its own segment's part of the
   * index.
   */
  private final int segmentId;
  private final CacheConfiguration config;
  private final CopyStrategyHandler copyStrategyHandler;

  public SearchStorageEngineListener(LuceneIndexedSearchManager searchManager, CacheConfiguration cacheConfig, int segmentId) {
    this.searchManager = searchManager;
    this.segmentId = segmentId;
    this.cacheName = cacheConfig.getName();
    this.config = cacheConfig;
    // Built from the cache's copy-on-read and copy-on-write settings, so the element handed to the
    // index is copied for read whenever the configuration asks for it.
    copyStrategyHandler = new CopyStrategyHandler(cacheConfig.isCopyOnRead(), cacheConfig.isCopyOnWrite(), cacheConfig.getCopyStrategy(), cacheConfig.getClassLoader());
    for (Map.Entry<String, SearchAttribute> entry : cacheConfig.getSearchable().getSearchAttributes().entrySet()) {
      this.extractors.put(entry.getKey(), entry.getValue().constructExtractor(cacheConfig.getClassLoader()));
    }
  }

  @Override
  public void recovered(Callable<? extends K> key, Callable<? extends Element> value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata, long encoding) {
    try {
      // The value callable is evaluated to get the Element, and its object key stands in for the
      // key callable; delegating to written indexes recovered entries exactly like fresh writes.
      Element e = value.call();
      written((K) e.getObjectKey(), e, binaryKey, binaryValue, hash, metadata, encoding);
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      // Checked exceptions from the callable are wrapped, while runtime exceptions above pass
      // through unchanged.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void written(K key, Element value, ByteBuffer binaryKey, ByteBuffer binaryValue, int hash, int metadata, long encoding) {
    if (searchManager.shouldIndex()) {

      // A transactional entry stores a SoftLockID instead of the element, so the old element it
      // holds is indexed instead; if it holds none, nothing is indexed.
      boolean isXa = value.getObjectValue() instanceof SoftLockID;
      if (isXa) {
        SoftLockID sl = (SoftLockID) value.getObjectValue();
        value = sl.getOldElement();
        if (value == null) {
          return;
        }
      }

      searchManager.put(cacheName, segmentId, copyStrategyHandler.copyElementForReadIfNeeded(value),
              getBytes(binaryKey), extractors, config.getDynamicExtractor());
    }
  }

  @Override
  public void freed(long encoding, int hash, ByteBuffer binaryKey, boolean removed) {
    if (searchManager.shouldIndex()) {
      // The entry is found in the index by its serialized key bytes; the removed flag is passed
      // through as given.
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
   * The index is keyed by key bytes and never by encoding, so moving an entry to a new encoding
   * needs no index change.
   */
  @Override
  public void copied(int hash, long oldEncoding, long newEncoding, int metadata) {
  }

  /**
   * Returns the backing array itself when the buffer covers all of it from offset 0, e.g. a
   * 16-byte wrapped array with remaining 16, with no copy and no position change; otherwise it
   * copies the remaining bytes, which advances the buffer's position to its limit.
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
