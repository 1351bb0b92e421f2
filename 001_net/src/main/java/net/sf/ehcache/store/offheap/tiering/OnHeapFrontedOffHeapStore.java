package net.sf.ehcache.store.offheap.tiering;

import com.symelia.offheapstore.exceptions.OversizeMappingException;

import java.util.Set;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.CacheKeySet;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.FrontEndCacheTier;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.TierableStore;
import net.sf.ehcache.store.offheap.OffHeapStore;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * A <code>TierableStore</code> implementation that pushes to an on-heap store what operations it can
 * and flushes it out of more limited over flowing stores into a bigger, disk
 * backed off-heap store stack.
 * <p>
 * The on-heap store is filled based on the LRU mechanism of the off-heap one for removals but filled
 * by operations (gets, puts) like a standard on-heap store does it.
 */
public final class OnHeapFrontedOffHeapStore extends FrontEndCacheTier<MemoryStore, OffHeapStore> implements TierableStore {

  /**
   * Create a new instance of this store with
   * 
   * @param cacheConfiguration      the <code>CacheConfiguration</code> instance to use
   * @param cache                   the caching tier to use as on-heap tier
   * @param authority               the authority to use to back the caching tier
   * @param searchManager           search manager
   */
  public OnHeapFrontedOffHeapStore(CacheConfiguration cacheConfiguration, MemoryStore cache, OffHeapStore authority,
                                   SearchManager searchManager) {
    super(cache, authority, cacheConfiguration.getCopyStrategy(), searchManager, cacheConfiguration.isCopyOnWrite(), cacheConfiguration.isCopyOnRead());
    // The authority is handed this store's locks so that off-heap eviction can lock the same
    // segments used for front-end operations on a key.
    authority.registerMasterLocks(getAllLocks());
  }

  @Override
  public void fill(Element e) {
    // Get the key
    try {
      Object key = e.getObjectKey();
      Lock lock = getLockFor(key).writeLock();
      lock.lock();
      try {
        // The copy, when one is made, is what goes to both tiers, so neither tier shares the
        // caller's instance.
        Element copy = copyElementForWriteIfNeeded(e);
        authority.fill(copy);
        cache.fill(copy);
      } finally {
        lock.unlock();
      }
    } catch (OversizeMappingException ex) {
      // the fill is silently skipped
    } catch (CrossPoolEvictionException ex) { 
      // the fill is silently skipped
    }
  }

  @Override
  public boolean removeIfNotPinned(final Object key) {
    final boolean removedFromCache = cache.removeIfNotPinned(key);
    final boolean removedFromAuthority = authority.removeIfNotPinned(key);
    return removedFromCache || removedFromAuthority;
  }

  @Override
  public boolean put(final Element e) {
    // The write is retried until it succeeds. Each handler asks the authority to make room, so the
    // loop only ends once space is found or the handler throws. The same pattern applies to the
    // other mutating methods below.
    while (true) {
      try {
        return super.put(e);
      } catch (OversizeMappingException ex) {
        handleOversizeMappingException(e, ex);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(e, ex);
      }
    }
  }

  @Override
  public boolean putWithWriter(final Element e, final CacheWriterManager writerManager) {
    while (true) {
      try {
        return super.putWithWriter(e, writerManager);
      } catch (OversizeMappingException ex) {
        handleOversizeMappingException(e, ex);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(e, ex);
      }
    }
  }

  @Override
  public Element putIfAbsent(final Element e) throws NullPointerException {
    while (true) {
      try {
        return super.putIfAbsent(e);
      } catch (OversizeMappingException ex) {
        handleOversizeMappingException(e, ex);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(e, ex);
      }
    }
  }

  @Override
  public boolean replace(final Element old, final Element e, final ElementValueComparator c) throws NullPointerException,
      IllegalArgumentException {
    while (true) {
      try {
        return super.replace(old, e, c);
      } catch (OversizeMappingException ex) {
        handleOversizeMappingException(e, ex);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(e, ex);
      }
    }
  }

  @Override
  public Element replace(final Element e) throws NullPointerException {
     while (true) {
      try {
        return super.replace(e);
      } catch (OversizeMappingException ex) {
        handleOversizeMappingException(e, ex);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(e, ex);
      }
    }
  }

  private void handleCrossPoolEvictionException(final Element e, CrossPoolEvictionException cause) {
    authority.handleCrossPoolEvictionException(e, cause);
  }

  private void handleOversizeMappingException(final Element e, OversizeMappingException cause) {
    authority.handleOversizeMappingException(e, cause);
  }
    
  @Override
  public Object getMBean() {
    return authority.getMBean();
  }

  @Override
  public void removeNoReturn(Object key) {
    if (key != null) {
      Lock lock = getLockFor(key).writeLock();
      lock.lock();
      try {
        // The on-heap copy is removed first, so a reader holding no lock never sees it after the
        // authority has lost the key.
        cache.removeNoReturn(key);
        authority.removeNoReturn(key);
      } finally {
        lock.unlock();
      }
    }
  }

  @Override
  public boolean isTierPinned() {
    return cache.isTierPinned() || authority.isTierPinned();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Set getPresentPinnedKeys() {
    return new CacheKeySet(authority.getPresentPinnedKeys(), cache.getPresentPinnedKeys());
  }

  @Override
  public boolean isPersistent() {
    // Always false, whatever the backing stores are.
    return false;
  }
}
