/*
 * Adapts a concurrent off-heap clock cache, built by a BackingMapFactory, to the Ehcache store
 * interface; every write first checks that the element is serializable, then delegates to that
 * map. Status moves from uninitialised to alive in the constructor and from alive to shutdown in
 * dispose, which unregisters from the pool and destroys the map. When the map or pool has no room,
 * the handle methods try to free space by shrinking the map or evicting across the pool's stores,
 * and throw a CacheException if that fails. Locking uses the map's per-key locks or a striped lock
 * sized to the map's concurrency. Heap, disk and clustered figures are fixed at zero.
 */
package net.sf.ehcache.store.offheap;

import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.statistics.jmx.ConcurrentMapStatisticsManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.StripedReadWriteLock;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.TierableStore;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;
import net.sf.ehcache.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

public class OffHeapStore extends AbstractStore implements TierableStore, OffHeapPoolableStore,
    net.sf.ehcache.store.StripedReadWriteLockProvider {
  private final String cacheName;
  private final boolean tierPinned;
  private final OffHeapPool pool;
  /**
   * Backing map built by the factory with a reference to this store; every data operation below
   * delegates to it.
   */
  private final EhcacheConcurrentOffHeapClockCache map;
  /**
   * Lifecycle state; the compare-and-set steps make the move to alive and the move to shutdown
   * each happen once.
   */
  private final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);

  /**
   * Created on the first getInternalContext call and reused after that.
   */
  private CacheLockProvider lockProvider;

  public OffHeapStore(BackingMapFactory factory, Ehcache cache, OffHeapPool pool, SearchManager searchManager) {
    super(searchManager);
    this.cacheName = cache.getName();
    PinningConfiguration pinningConfiguration = cache.getCacheConfiguration().getPinningConfiguration();
    // The tier counts as pinned only when pinning targets LOCALMEMORY; then removeIfNotPinned never
    // removes anything.
    this.tierPinned = pinningConfiguration != null
        && pinningConfiguration.getStore() == PinningConfiguration.Store.LOCALMEMORY;
    // The map is built before the pool field is set and before the status becomes alive.
    this.map = factory.create(this);
    this.pool = pool;
    if (this.pool != null) {
      // Registration with the pool is undone in dispose.
      this.pool.registerStore(this);
    }
    // The status is still uninitialised at this point, so the exchange is expected to succeed; the
    // AssertionError guards that expectation.
    if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
      throw new AssertionError();
    }
  }

  @Override
  public void unpinAll() {
    map.unpinAll();
  }

  @Override
  public boolean isPinned(Object key) {
    return map.isPinned(key);
  }

  @Override
  public void setPinned(Object key, boolean pinned) {
    // The cast makes a key that is not Serializable fail with ClassCastException.
    map.setPinning((Serializable) key, pinned);
  }

  @Override
  public void fill(Element element) {
    if (element == null) {
      return;
    }
    // Serializability is checked before the map is touched, so a rejected element leaves the map
    // unchanged.
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    map.fill(element.getKey(), element);
  }

  @Override
  public boolean removeIfNotPinned(Object key) {
    // Short-circuits: a pinned tier or a pinned key gives false without any removal; otherwise the
    // result is true only when a mapping existed and was removed.
    return !tierPinned && !isPinned(key) && remove(key) != null;
  }

  @Override
  public boolean put(Element element) throws CacheException {
    if (element == null) {
      return false;
    }
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    // True only for a new key; replacing an existing mapping gives false because the map hands
    // back the prior value.
    return map.put(element.getKey(), element) == null;
  }

  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
    // The element is stored before the writer runs, so a writer that throws leaves the element in
    // the store.
    boolean result = put(element);
    if (writerManager != null) {
      writerManager.put(element);
    }
    return result;
  }

  @Override
  public Element get(Object key) {
    if (key == null) {
      return null;
    }
    return map.get(key);
  }

  @Override
  public Element getQuiet(Object key) {
    return get(key);
  }

  @Override
  public List<?> getKeys() {
    // Presents the map's key set as a List through SetAsList.
    return new SetAsList<Serializable>(map.keySet());
  }

  @Override
  public Element remove(Object key) {
    if (key == null) {
      return null;
    }
    return map.remove(key);
  }

  @Override
  public void removeNoReturn(Object key) {
    if (key != null) {
      map.removeNoReturn(key);
    }
  }

  @Override
  public boolean isTierPinned() {
    return tierPinned;
  }

  @Override
  public Set getPresentPinnedKeys() {
    return map.pinnedKeySet();
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
    // The writer is called even when nothing was removed, and then receives a CacheEntry holding a
    // null element.
    Element removed = remove(key);
    if (writerManager != null) {
      writerManager.remove(new CacheEntry(key, removed));
    }
    return removed;
  }

  @Override
  public void removeAll() throws CacheException {
    map.clear();
  }

  @Override
  public Element putIfAbsent(Element element) throws NullPointerException {
    // A null element throws NullPointerException here, as the signature declares.
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    return map.putIfAbsent(element.getKey(), element);
  }

  @Override
  public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    Object key = element.getObjectKey();
    // Holding the key's write lock makes the read of the current value and the conditional remove
    // a single step, so the value returned is the one that was removed.
    Lock l = map.getLock(key).writeLock();
    l.lock();
    try {
      Element value = map.get(key);
      // The remove succeeds only when the comparator matches the stored element with the given
      // one; otherwise null is returned.
      if (map.remove(key, element, comparator)) {
        return value;
      } else {
        return null;
      }
    } finally {
      l.unlock();
    }
  }

  @Override
  public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException,
      IllegalArgumentException {
    // Only the new element is checked; old is used only for comparison.
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    return map.replace(element.getKey(), old, element, comparator);
  }

  @Override
  public Element replace(Element element) throws NullPointerException {
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    return map.replace(element.getKey(), element);
  }

  @Override
  public void dispose() {
    // Only the first dispose call unregisters and destroys the map; later calls do nothing.
    if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
      if (pool != null) {
        pool.unregisterStore(this);
      }
      map.destroy();
    }
  }

  @Override
  public int getSize() {
    return map.size();
  }

  @Override
  public int getInMemorySize() {
    // Elements are held only off-heap, so on-heap, disk and clustered counts are zero.
    return 0;
  }

  @Override
  public int getOffHeapSize() {
    return getSize();
  }

  @Override
  public int getOnDiskSize() {
    return 0;
  }

  @Override
  public int getTerracottaClusteredSize() {
    return 0;
  }

  @Override
  public long getInMemorySizeInBytes() {
    return 0;
  }

  @Override
  public long getOffHeapSizeInBytes() {
    return map.getOccupiedMemory();
  }

  @Override
  public long getOnDiskSizeInBytes() {
    return 0;
  }

  @Override
  public Status getStatus() {
    return status.get();
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public boolean containsKeyOnDisk(Object key) {
    return false;
  }

  @Override
  public boolean containsKeyOffHeap(Object key) {
    return containsKey(key);
  }

  @Override
  public boolean containsKeyInMemory(Object key) {
    return false;
  }

  /**
   * Tests every element for expiry and removes it if expired.
   */
  @Override
  public void expireElements() {
    // Each key is checked on its own, so elements that expire during the sweep may or may not be
    // caught.
    for (Object key : map.keySet()) {
      expireElement(key);
    }
  }

  /**
   * Gives subclasses the key set for their own expiry sweep.
   */
  protected Set<Serializable> keySet() {
    return map.keySet();
  }

  /**
   * Removes the key only if it still maps to the element that was read, so a value replaced
   * between the get and the remove is kept; returns the removed element, or null.
   */
  protected Element expireElement(Object key) {
    Element value = get(key);
    return (value != null && value.isExpired() && map.remove(key, value)) ? value : null;
  }

  @Override
  public void flush() throws IOException {
    // Noop
  }

  @Override
  public boolean bufferFull() {
    return false;
  }

  @Override
  public Policy getInMemoryEvictionPolicy() {
    return null;
  }

  @Override
  public void setInMemoryEvictionPolicy(Policy policy) {
    //noop
  }

  @Override
  public Object getInternalContext() {
    // Reads the field once so the null check and the returned value refer to the same provider.
    CacheLockProvider lp = lockProvider;
    if (lp == null) {
      lockProvider = lp = new LockProvider(map);
    }
    return lp;
  }

  @Override
  public Object getMBean() {
    // A new statistics manager wrapping the map is built on each call.
    return new ConcurrentMapStatisticsManager(map);
  }

  public void handleOversizeMappingException(Element e, OversizeMappingException cause) {
    // Asks the map to shrink while excluding the key's hash, as evictFromOffHeap does with
    // excludedHash; if that fails, the element cannot be placed and the original exception is kept
    // as the cause.
    if (!map.shrinkOthers(e.getKey().hashCode())) {
      throw new CacheException("The element '" + e + "' is too large to be stored"
              + " in this offheap store.", cause);
    }
  }

  public void handleCrossPoolEvictionException(Element e, CrossPoolEvictionException cause) {
    // These handlers expect a pool; without one, reaching them is treated as an assertion failure.
    if (pool == null) {
      throw new AssertionError();
    } else {
      // Asks the pool's evictor to free space among all of the pool's stores, passing this store
      // and the key's hash; a false result ends in a CacheException.
      if (!pool.getEvictor().freeSpace(pool.getOffHeapPoolableStores(), 0L, this, e.getObjectKey().hashCode())) {
        throw new CacheException("The element '" + e + "' is too large to be stored"
                + " in this offheap store.", cause);
      }
    }
  }

  /**
   * Variant for binary entries where only the key hash is known; it frees space in the same way as
   * the Element overload.
   */
  public void handleCrossPoolEvictionException(int keyHash, CrossPoolEvictionException cause) {
    if (pool == null) {
      throw new AssertionError();
    } else {
      if (!pool.getEvictor().freeSpace(pool.getOffHeapPoolableStores(), 0L, this, keyHash)) {
        throw new CacheException("A binary element is too large to be stored in this offheap store.", cause);
      }
    }
  }

  /**
   * Returns rather than throws, so callers write throw handleNotSerializableException(e) and the
   * compiler sees the branch end.
   */
  private RuntimeException handleNotSerializableException(Element e) {
    return new CacheException("The element '" + e + "' is not serializable and"
        + " cannot be put into the offheap cache " + cacheName);
  }

  @Override
  public net.sf.ehcache.concurrent.StripedReadWriteLock createStripedReadWriteLock() {
    // Builds a new set of stripes on each call, so locks from two calls are never the same
    // objects.
    return new StripedReadWriteLockProvider(map);
  }

  public void registerMasterLocks(List<ReadWriteLockSync> masterLocks) {
    map.registerMasterLocks(masterLocks);
  }

  /**
   * Hands out a Sync per key that wraps the map's own lock for that key, the same lock
   * removeElement takes.
   */
  private static class LockProvider implements CacheLockProvider {
    private final EhcacheConcurrentOffHeapClockCache offHeapMap;

    public LockProvider(EhcacheConcurrentOffHeapClockCache map) {
      offHeapMap = map;
    }

    @Override
    public Sync getSyncForKey(Object key) {
      return new ReadWriteLockSync(offHeapMap.getLock(key));
    }
  }

  /**
   * Picks a stripe by the map's index for the key; for example, with a concurrency of 16 there are
   * 16 locks, and a key whose index is 3 gets locks[3]. The index must fall below the concurrency.
   */
  private static class StripedReadWriteLockProvider implements StripedReadWriteLock {
    private final ReadWriteLockSync[] locks;
    private final EhcacheConcurrentOffHeapClockCache offHeapMap;

    public StripedReadWriteLockProvider(EhcacheConcurrentOffHeapClockCache map) {
      this.offHeapMap = map;
      int concurrency = map.getConcurrency();
      locks = new ReadWriteLockSync[concurrency];
      for (int i = 0; i < concurrency; i++) {
        locks[i] = new ReadWriteLockSync();
      }
    }

    @Override
    public ReadWriteLock getLockForKey(final Object key) {
      return getSyncForKey(key).getReadWriteLock();
    }

    @Override
    public List<ReadWriteLockSync> getAllSyncs() {
      // The list is read-only, but the syncs in it are the live stripe locks.
      return Collections.unmodifiableList(Arrays.asList(locks));
    }

    @Override
    public ReadWriteLockSync getSyncForKey(Object key) {
      return locks[offHeapMap.getIndexFor(key)];
    }
  }

  /**
   * Nothing is held on heap or on disk, so eviction requests for those tiers report false.
   */
  public boolean evictFromOnHeap(int count, long size) {
    return false;
  }

  public boolean evictFromOnDisk(int count, long size) {
    return false;
  }

  @Override
  public boolean evictFromOffHeap(int count, long size) {
    // Count and size are not used; the result is whatever a single map.shrink returns.
    return map.shrink();
  }

  @Override
  public boolean evictFromOffHeap(int count, long size, int excludedHash) {
    // Count and size are not used; the excluded hash is passed on to shrinkOthers.
    return map.shrinkOthers(excludedHash);
  }

  public float getApproximateHeapHitRate() {
    return 0.0F;
  }

  @Override
  public long getApproximateSize() {
    // Uses the map's getSize, whereas getSize above uses size().
    return map.getSize();
  }

  public float getApproximateHeapMissRate() {
    return 0F;
  }

  @Override
  public float getApproximateOffHeapHitRate() {
    return map.getHitRate();
  }

  @Override
  public float getApproximateOffHeapMissRate() {
    return map.getMissRate();
  }

  public float getApproximateDiskHitRate() {
    return 0F;
  }

  public float getApproximateDiskMissRate() {
    return 0F;
  }

  @Override
  public long getApproximateSizeInBytes() {
    // Same figure as getOffHeapSizeInBytes; allocated capacity is reported separately below.
    return map.getOccupiedMemory();
  }

  @Override
  public long getApproximateAllocatedCapacityInBytes() {
    return map.getAllocatedMemory();
  }
}
