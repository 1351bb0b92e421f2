/*
 * Stores serializable cache elements in an off-heap concurrent map built by a BackingMapFactory,
 * and acts as an authoritative tier whose faulted entries stay pinned until flushed. Writes run in
 * a retry loop. When the map rejects a mapping as oversize, or a shared pool cannot fit it, the
 * store shrinks other parts of the map or asks the pool's evictor for room and tries again. It
 * throws a CacheException when nothing can be freed, and faulted puts may first fire a registered
 * emergency valve once. A Participant ties the map to the optional OffHeapPool for eviction and
 * sizing, and get statistics feed its hit and miss rates.
 */
package net.sf.ehcache.store.offheap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.StripedReadWriteLock;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.statistics.StatisticBuilder;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.AuthoritativeTier;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.PressuredStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.StoreOperationOutcomes.GetOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.PutOutcome;
import net.sf.ehcache.store.StoreOperationOutcomes.RemoveOutcome;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;
import net.sf.ehcache.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

import com.symelia.offheapstore.exceptions.OversizeMappingException;
import org.quarorio.statistics.OperationStatistic;
import org.quarorio.statistics.Statistic;
import org.quarorio.statistics.StatisticsManager;
import org.quarorio.statistics.derived.EventRateSimpleMovingAverage;
import org.quarorio.statistics.derived.OperationResultFilter;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * The <code>OffHeapStore</code> stores cache elements offheap.
 */
public class OffHeapStore extends AbstractStore implements net.sf.ehcache.store.StripedReadWriteLockProvider, AuthoritativeTier, Store, PressuredStore {

  private final String cacheName;
  private final OffHeapPool pool;
  private final OffHeapPoolParticipant participant;
  /**
   * The one backing map: every store operation, both lock providers and the pool participant act
   * on this instance.
   */
  private final EhcacheConcurrentOffHeapClockCache map;

  /**
   * Moves from uninitialised to alive in the constructor and from alive to shutdown in dispose;
   * compareAndSet makes each step happen at most once.
   */
  private final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);
  /**
   * Created lazily by getInternalContext and then reused.
   */
  private CacheLockProvider lockProvider;
  private final RegisteredEventListeners cacheEventNotificationService;

  private OperationObserver<GetOutcome> getOperationObserver =
      StatisticBuilder.operation(GetOutcome.class).of(this).named("get").tag("local-offheap").build();

  private OperationObserver<PutOutcome> putOperationObserver =
      StatisticBuilder.operation(PutOutcome.class).of(this).named("put").tag("local-offheap").build();

  private OperationObserver<RemoveOutcome> removeOperationObserver =
      StatisticBuilder.operation(RemoveOutcome.class).of(this).named("remove").tag("local-offheap").build();
  /**
   * Emergency callback set by registerEmergencyValve; volatile so a valve registered on one thread
   * is seen by the thread running a faulted put.
   */
  private volatile Callable<Void> valve;

  public OffHeapStore(final BackingMapFactory<EhcacheConcurrentOffHeapClockCache, OffHeapStore> factory,
                      final Ehcache cache,
                      final OffHeapPool pool,
                      final SearchManager searchManager) {
    super(searchManager, cache.getName());
    this.cacheName = cache.getName();
    this.cacheEventNotificationService = cache.getCacheEventNotificationService();
    this.pool = pool;
    // The participant must exist before the map because the factory receives it; its constructor
    // reads getOperationObserver, which the field initializers have already set by this point.
    this.participant = new Participant();
    this.map = factory.create(this, participant);
    // Registration happens only after the map is assigned, since every evict and size method of
    // the participant reads map.
    if (this.pool != null) {
      this.pool.registerParticipant(participant);
    }
    if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
      throw new AssertionError();
    }
  }

  @Override
  public boolean put(final Element element) throws CacheException {
    // A null element is ignored and reported as not newly added, with no statistics recorded.
    if (element == null) {
      return false;
    }
    // Non-serializable elements are rejected before the put is counted.
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }

    putOperationObserver.begin();

    // Loops until the map accepts the mapping: each caught exception either frees space and falls
    // through to a retry, or the handler throws CacheException, which ends the loop; put passes no
    // valve flag, so no valve is tried.
    while (true) {
      try {
        // A null previous value means the key was new, giving true and ADDED; overwriting an
        // existing mapping gives false and UPDATED.
        if (map.put(element.getKey(), element) == null) {
          putOperationObserver.end(PutOutcome.ADDED);
          return true;
        } else {
          putOperationObserver.end(PutOutcome.UPDATED);
          return false;
        }
      } catch (OversizeMappingException ex) {
        handleOversizeMappingException(element, ex);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(element, ex);
      }
    }
  }

  @Override
  public boolean putWithWriter(final Element element, final CacheWriterManager writerManager) {
    // Holds the key's write lock across both the put and the writer call so other writers taking
    // this lock cannot interleave between store and writer; if put throws, the writer is never
    // called.
    ReentrantReadWriteLock lock = map.getLock(element.getObjectKey());
    ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    writeLock.lock();
    try {
      boolean result = put(element);
      if (writerManager != null) {
        writerManager.put(element);
      }
      return result;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public Element get(final Object key) {
    getOperationObserver.begin();
    // Null keys count as misses without touching the map.
    if (key == null) {
      getOperationObserver.end(GetOutcome.MISS);
      return null;
    }
    final Element result = map.get(key);
    if (result == null) {
      getOperationObserver.end(GetOutcome.MISS);
    } else {
      getOperationObserver.end(GetOutcome.HIT);
    }
    return result;
  }

  @Override
  public Element getQuiet(final Object key) {
    // Delegates to get, so quiet reads are still counted as hits and misses.
    return get(key);
  }

  @Override
  public List<?> getKeys() {
    return new SetAsList(map.keySet());
  }

  @Override
  public Element remove(final Object key) {
    // A null key returns null without recording a remove.
    if (key == null) {
      return null;
    }

    removeOperationObserver.begin();
    try {
      return map.remove(key);
    } finally {
      // Recorded as SUCCESS whether or not a mapping was removed, and even when the map throws.
      removeOperationObserver.end(RemoveOutcome.SUCCESS);
    }
  }

  @Override
  public Element removeWithWriter(final Object key, final CacheWriterManager writerManager) throws CacheException {
    ReentrantReadWriteLock lock = map.getLock(key);
    ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    writeLock.lock();
    try {
      // The writer hears of the removal even when nothing was stored, in which case the CacheEntry
      // carries a null element.
      Element removed = remove(key);
      if (writerManager != null) {
        writerManager.remove(new CacheEntry(key, removed));
      }
      return removed;
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public void removeAll() throws CacheException {
    map.clear();
  }

  @Override
  public Element putIfAbsent(final Element element) throws NullPointerException {
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    // Same retry loop as put, but no put statistics are recorded.
    while (true) {
      try {
        return map.putIfAbsent(element.getKey(), element);
      } catch (OversizeMappingException e) {
        handleOversizeMappingException(element, e);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(element, ex);
      }
    }
  }

  @Override
  public Element removeElement(final Element element, final ElementValueComparator comparator) throws NullPointerException {
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    final Object key = element.getObjectKey();
    // The write lock makes the read of the current value and the conditional remove atomic against
    // other holders of this key's lock, so the returned value is the one actually removed.
    final Lock l = map.getLock(key).writeLock();
    l.lock();
    try {
      Element value = map.get(key);
      // Removal happens only if comparator judges the stored value equal to element; otherwise
      // null is returned rather than the value read.
      if (!map.remove(key, element, comparator)) {
        return null;
      } else {
        return value;
      }
    } finally {
      l.unlock();
    }
  }

  @Override
  public boolean replace(final Element old, final Element element, final ElementValueComparator comparator)
      throws NullPointerException, IllegalArgumentException {
    // Only the new element is checked for serializability; old is passed through to the comparator
    // as given.
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    while (true) {
      try {
        return map.replace(element.getKey(), old, element, comparator);
      } catch (OversizeMappingException ex) {
        handleOversizeMappingException(element, ex);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(element, ex);
      }
    }
  }

  @Override
  public Element replace(final Element element) throws NullPointerException {
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    while (true) {
      try {
        return map.replace(element.getKey(), element);
      } catch (OversizeMappingException ex) {
        handleOversizeMappingException(element, ex);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(element, ex);
      }
    }
  }

  @Override
  public void dispose() {
    // Only the first call moves alive to shutdown; later calls do nothing. The participant leaves
    // the pool before the map it reports on is destroyed.
    if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
      if (pool != null) {
        pool.unregisterParticipant(participant);
      }
      map.destroy();
    }
  }

  @Override
  @Statistic(name = "size", tags = "local-offheap")
  public int getSize() {
    return map.size();
  }

  @Override
  public int getInMemorySize() {
    // All entries live off-heap, so heap, disk and clustered counts and byte sizes are reported as
    // zero.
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
  @Statistic(name = "size-in-bytes", tags = "local-offheap")
  public long getOffHeapSizeInBytes() {
    // Reports occupied memory, whereas the pool participant reports allocated memory through
    // getSizeInBytes.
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
  public boolean containsKey(final Object key) {
    return map.containsKey(key);
  }

  @Override
  public boolean containsKeyOnDisk(final Object key) {
    return false;
  }

  @Override
  public boolean containsKeyOffHeap(final Object key) {
    return containsKey(key);
  }

  @Override
  public boolean containsKeyInMemory(final Object key) {
    return false;
  }

  @Override
  public void expireElements() {
    // Checks keys one at a time; a key removed in the meantime just yields null and fires no
    // event.
    for (Object o : keySet()) {
      Element e = expireElement(o);
      if (e != null) {
        cacheEventNotificationService.notifyElementExpiry(e, false);
      }
    }
  }

  protected Set<Serializable> keySet() {
    return map.keySet();
  }

  protected Element expireElement(final Object key) {
    Element value = get(key);
    // Reads through get, so each check counts in get statistics, then removes only if the key
    // still maps to that same expired value, leaving an entry replaced concurrently in place.
    return (value != null && value.isExpired() && map.remove(key, value) ? value : null);
  }

  @Override
  public void flush() throws IOException {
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
  public void setInMemoryEvictionPolicy(final Policy policy) {
    //nothing
  }

  @Override
  public Object getInternalContext() {
    // Reads the field once; the first call creates a LockProvider over the map's own per-key locks
    // and stores it for later calls.
    CacheLockProvider lp = lockProvider;
    CacheLockProvider provider;
    if (lp == null) {
      lockProvider = provider = new LockProvider(map);
    } else {
      provider = lp;
    }
    return provider;
  }

  @Override
  public Object getMBean() {
    return null;
  }

  public void handleOversizeMappingException(Element e, final OversizeMappingException cause) {
    handleOversizeMappingException(e, cause, null);
  }

  public void handleOversizeMappingException(Element e, final OversizeMappingException cause, final AtomicBoolean invokeValve) {
    // First tries to make room by shrinking other parts of the map, passing the key's hash code;
    // if that frees nothing, the valve may get one chance before the element is rejected.
    if (!map.shrinkOthers(e.getKey().hashCode())) {
      if (!invokeValve(invokeValve)) {
        // Returning normally instead of throwing lets the caller's loop retry the write.
        throw new CacheException("The element '" + e + "' is too large to be stored in this offheap store.", cause);
      }
    }
  }

  public void handleCrossPoolEvictionException(final Element e, final CrossPoolEvictionException cause) {
    handleCrossPoolEvictionException(e, cause, null);
  }

  public void handleCrossPoolEvictionException(final Element e, final CrossPoolEvictionException cause, final AtomicBoolean invokeValve) {
    // Cross-pool eviction is only expected with a pool, so a missing pool is treated as
    // impossible.
    if (pool == null) {
      throw new AssertionError();
    }
    // Asks the pool's evictor to free space across the pool's accessors, passing zero bytes, this
    // participant and the key hash; success returns so the caller retries.
    if (!this.pool.getEvictor().freeSpace(this.pool.getPoolAccessors(), 0L, participant, e.getObjectKey().hashCode())) {
      if (!invokeValve(invokeValve)) {
        throw new CacheException("The element '" + e + "' is too large to be stored in this offheap store.", cause);
      }
    }
  }

  private boolean invokeValve(final AtomicBoolean invokeValve) {
    // Fires at most once per flag: the first call clears it, and a null flag, as passed by put,
    // never fires. Example: in putFaulted the first failure runs the valve and retries, and a
    // second failure finds false and throws. True is returned even with no valve registered, so
    // one extra retry still happens.
    if (invokeValve != null && invokeValve.get()) {
      invokeValve.set(false);
      // Read once into a local so a concurrent registerEmergencyValve cannot swap it between the
      // null check and the call.
      final Callable<Void> valve = this.valve;
      if (valve != null) {
        try {
          valve.call();
        } catch (Exception e) {
          throw new CacheException("Failed invoking valve", e);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Variant given only a key hash, for binary elements; it has no valve and throws as soon as the
   * evictor frees nothing.
   */
  public void handleCrossPoolEvictionException(final int keyHash, final CrossPoolEvictionException cause) {
    if (this.pool == null) {
      throw new AssertionError();
    }
    if (!this.pool.getEvictor().freeSpace(this.pool.getPoolAccessors(), 0L, participant, keyHash)) {
      throw new CacheException("A binary element is too large to be stored in this offheap store.", cause);
    }
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw
   * handleNotSerializableException(...) and the compiler sees that the branch ends.
   */
  private RuntimeException handleNotSerializableException(Element e) {
    return new CacheException("The element '" + e + "' is not serializable and cannot be put into the offheap cache " + cacheName);
  }

  @Override
  public StripedReadWriteLock createStripedReadWriteLock() {
    // Each call builds a new provider with its own set of locks.
    return new StripedReadWriteLockProvider(map);
  }

  public void registerMasterLocks(List<ReadWriteLockSync> masterLocks) {
    map.registerMasterLocks(masterLocks);
  }

  @Override
  public Element fault(final Object key, boolean updateStats) {
    getOperationObserver.begin();
    // Keys that are null or not Serializable are counted as misses without a map lookup.
    if (key == null || !(key instanceof Serializable)) {
      getOperationObserver.end(GetOutcome.MISS);
      return null;
    }
    // Fetching also pins the entry, which is what isFaulted reports, until flush(Element) clears
    // the pin.
    final Element e = map.getAndPin((Serializable) key);
    if (e == null) {
      getOperationObserver.end(GetOutcome.MISS);
    } else {
      getOperationObserver.end(GetOutcome.HIT);
    }
    return e;
  }

  @Override
  public boolean putFaulted(final Element element) {
    if (element == null) {
      return false;
    }
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }

    // One valve invocation is allowed per putFaulted call, on the oversize or the cross-pool path.
    AtomicBoolean invokeValve = new AtomicBoolean(true);
    putOperationObserver.begin();

    while (true) {
      try {
        // Stores the element pinned; ADDED and UPDATED are decided as in put.
        if (map.putPinned(element.getKey(), element) == null) {
          putOperationObserver.end(PutOutcome.ADDED);
          return true;
        } else {
          putOperationObserver.end(PutOutcome.UPDATED);
          return false;
        }
      } catch (OversizeMappingException ex) {
        // Both handlers share the one flag, so the oversize and cross-pool paths together get a
        // single valve call.
        handleOversizeMappingException(element, ex, invokeValve);
      } catch (CrossPoolEvictionException ex) {
        handleCrossPoolEvictionException(element, ex, invokeValve);
      }
    }
  }

  @Override
  public void flush(final Element element) {
    if (element == null) {
      return;
    }
    if (!element.isSerializable()) {
      throw handleNotSerializableException(element);
    }
    // Nothing is written here; this only clears the pin set by fault or putFaulted.
    map.setPinning(element.getKey(), false);
  }

  @Override
  public void registerEmergencyValve(Callable<Void> valve) {
    this.valve = valve;
  }

  public boolean isFaulted(Object key) {
    return map.isPinned(key);
  }

  private static class LockProvider implements CacheLockProvider {

    private final EhcacheConcurrentOffHeapClockCache offHeapMap;

    public LockProvider(EhcacheConcurrentOffHeapClockCache map) {
      this.offHeapMap = map;
    }

    @Override
    public Sync getSyncForKey(Object key) {
      // Each call wraps the map's own lock for the key in a new ReadWriteLockSync, so callers
      // share locking with putWithWriter, removeWithWriter and removeElement.
      return new ReadWriteLockSync(offHeapMap.getLock(key));
    }
  }

  private static class StripedReadWriteLockProvider implements StripedReadWriteLock {

    private final ReadWriteLockSync[] locks;
    private final EhcacheConcurrentOffHeapClockCache offHeapMap;

    public StripedReadWriteLockProvider(EhcacheConcurrentOffHeapClockCache map) {
      this.offHeapMap = map;
      // Allocates one independent ReadWriteLockSync per concurrency slot of the map; these locks
      // are separate from the map's own locks.
      int concurrency = map.getConcurrency();
      ReadWriteLockSync[] newLocks = new ReadWriteLockSync[concurrency];
      for (int i = 0; i < concurrency; i++) {
        newLocks[i] = new ReadWriteLockSync();
      }
      this.locks = newLocks;
    }

    @Override
    public ReadWriteLock getLockForKey(final Object key) {
      return getSyncForKey(key).getReadWriteLock();
    }

    @Override
    public List<ReadWriteLockSync> getAllSyncs() {
      // Read-only list view over the lock array.
      return Collections.unmodifiableList(Arrays.asList(this.locks));
    }

    @Override
    public ReadWriteLockSync getSyncForKey(Object key) {
      // Keys the map assigns to the same index share one lock, so striping follows the map's
      // key-to-index mapping.
      return locks[offHeapMap.getIndexFor(key)];
    }
  }

  /**
   * Inner {@link OffHeapPoolParticipant} class
   */
  class Participant implements OffHeapPoolParticipant {

    /**
     * One-second moving averages of hit and miss events, fed by filtering outcomes from the
     * store's get statistic.
     */
    private final EventRateSimpleMovingAverage hitRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);
    private final EventRateSimpleMovingAverage missRate = new EventRateSimpleMovingAverage(1, TimeUnit.SECONDS);

    Participant() {
      // Works because this inner class is instantiated in the store constructor after the observer
      // fields are initialized.
      OperationStatistic<GetOutcome> getStatistic = StatisticsManager.getOperationStatisticFor(getOperationObserver);
      getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(GetOutcome.HIT), hitRate));
      getStatistic.addDerivedStatistic(new OperationResultFilter<GetOutcome>(EnumSet.of(GetOutcome.MISS), missRate));
    }

    @Override
    public boolean evict(int count, long size, final int excludedHash) {
      // The count and size asked for are ignored; eviction is left to the map's shrink, which is
      // passed the hash to exclude.
      return map.tryShrinkOthers(excludedHash);
    }

    @Override
    public boolean evict(int count, long size) {
      return map.tryShrink();
    }

    @Override
    public long getSizeInBytes() {
      // Allocated rather than occupied memory, unlike getOffHeapSizeInBytes.
      return map.getAllocatedMemory();
    }

    @Override
    public float getApproximateHitRate() {
      return hitRate.rate(TimeUnit.SECONDS).floatValue();
    }

    @Override
    public float getApproximateMissRate() {
      return missRate.rate(TimeUnit.SECONDS).floatValue();
    }

    @Override
    public long getApproximateCountSize() {
      // Entry count taken from the map, used by the pool as a size measure.
      return map.getSize();
    }
  }
}
