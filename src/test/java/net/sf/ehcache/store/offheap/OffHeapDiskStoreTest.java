/*
 * Tests disk stores made by OffHeapDiskStoreFactory under the manager's disk path. Overflow stores
 * drop their data file on dispose. Persistent stores write an index on dispose and recover from
 * it, and start empty when the index or data is unusable. One test shares a bounded pool between
 * two stores, and one searches a disk store. manager() names every manager apart and records it,
 * so the @After method shuts them all down. MB, value and evictions come from OffHeapStoreTest.
 */
package net.sf.ehcache.store.offheap;

import static net.sf.ehcache.store.offheap.OffHeapStoreTest.MB;
import static net.sf.ehcache.store.offheap.OffHeapStoreTest.evictions;
import static net.sf.ehcache.store.offheap.OffHeapStoreTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.WithoutFeaturesManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.pool.impl.BoundedPool;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.expression.LessThan;
import net.sf.ehcache.store.CacheStore;
import net.sf.ehcache.store.CachingTier;
import net.sf.ehcache.store.StoreQuery;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStoreFactory;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Disk caches as the features manager builds them: a heap caching tier in front of a disk authority whose files lie
 * under the cache manager's disk path.
 */
public class OffHeapDiskStoreTest {

  /**
   * Its root is the disk path of every manager, so files such as "j3.data" are found directly
   * under it.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Every manager made by manager(), in creation order; its size also numbers the next name.
   */
  private final List<CacheManager> managers = new ArrayList<CacheManager>();

  @After
  public void shutdown() {
    for (CacheManager manager : managers) {
      manager.shutdown();
    }
  }

  private CacheManager manager() {
    // Names run "disk0", "disk1" and so on, so several managers can exist at once.
    CacheManager manager = new CacheManager(WithoutFeaturesManager.configuration().name("disk" + managers.size()).diskStorePath(folder.getRoot().getPath()));
    managers.add(manager);
    return manager;
  }

  private static Cache cache(CacheManager manager, CacheConfiguration config) {
    Cache cache = new Cache(config);
    // Adding the cache to a manager is needed: the factory refuses a disk store for a cache
    // without one, as the first test checks.
    manager.addCache(cache);
    return cache;
  }

  private static CacheConfiguration persistent(String name) {
    // Holds at most 10 entries on heap, overflows to disk and keeps the disk contents across
    // disposal.
    return new CacheConfiguration().name(name).maxEntriesLocalHeap(10).overflowToDisk(true).diskPersistent(true)
        .persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALTEMPSWAP));
  }

  private static CacheStore store(Cache cache, OffHeapDiskStore disk) {
    // A heap caching tier in front of the disk store, which acts as authority.
    return new CacheStore(OnHeapCachingTier.createOnHeapCache(cache, new UnboundedPool()), disk, cache.getCacheConfiguration());
  }

  /**
   * A persistent store of the cache holding n elements, disposed.
   */
  private static void persistElements(Cache cache, int n) {
    // No search manager is given; dispose then writes the index the next recovery reads.
    OffHeapPersistentDiskStore disk = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    for (int i = 0; i < n; i++) {
      disk.put(new Element(i, value(i)));
    }
    disk.dispose();
  }

  private static int recoveredSize(Cache cache) {
    // Opens the same files again, reads how many elements were recovered, and disposes the store
    // again.
    OffHeapPersistentDiskStore disk = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    int size = disk.getSize();
    disk.dispose();
    return size;
  }

  @Test
  public void overflowCacheKeepsElementsInItsDataFileAndEvictsPastMaxEntriesLocalDisk() {
    // At most 10 entries on heap and 200 on disk.
    Cache cache = cache(manager(), new CacheConfiguration().name("j3").maxEntriesLocalHeap(10).overflowToDisk(true).maxEntriesLocalDisk(200));
    List<Element> evicted = evictions(cache);
    CacheStore store = store(cache, OffHeapDiskStoreFactory.create(cache, new UnboundedPool(), null));
    File data = new File(folder.getRoot(), "j3.data");

    for (int i = 0; i < 100; i++) {
      store.put(new Element(i, value(i)));
    }
    assertTrue(data.isFile());
    for (int i = 0; i < 100; i++) {
      assertEquals(value(i), store.get(i).getObjectValue());
    }
    assertEquals(100, store.getSize());
    // The heap tier keeps no more than its 10 entries, yet all 100 stay readable from disk.
    assertTrue(store.getInMemorySize() <= 10);
    assertEquals(value(7), store.remove(7).getObjectValue());
    assertNull(store.get(7));

    for (int i = 100; i < 1000; i++) {
      store.put(new Element(i, value(i)));
    }
    // After removing 7 and putting up to 999, 999 distinct keys were live; whatever the 200-entry
    // cap drops shows up as evictions, e.g. 799 when 200 remain.
    assertTrue(store.getSize() <= 200);
    assertEquals(999 - store.getSize(), evicted.size());
    for (Element e : evicted) {
      assertNull(store.get(e.getObjectKey()));
    }
    assertEquals(value(999), store.get(999).getObjectValue());
    store.dispose();
    // Disposing a non-persistent store deletes its data file.
    assertFalse(data.exists());

    try {
      // This cache was never added to a manager, so no disk path exists for it.
      OffHeapDiskStoreFactory.create(new Cache(new CacheConfiguration().name("alone").overflowToDisk(true)), new UnboundedPool(), null);
      fail();
    } catch (CacheException e) {
      assertEquals("alone Cache: Could not create disk store. Cache must belong to a cache manager to create diskstore.", e.getMessage());
    }
  }

  @Test
  public void overflowCacheWithAnOffHeapTierIsFilledReadAndDisposed() {
    Cache cache = cache(manager(), new CacheConfiguration().name("tiered").maxEntriesLocalHeap(10).overflowToDisk(true)
        .overflowToOffHeap(true).maxBytesLocalOffHeap(MB));
    @SuppressWarnings({"unchecked", "rawtypes"})
    CacheStore store = new CacheStore((CachingTier) OffHeapStoreFactory.createCachingTier(cache, null,
        OnHeapCachingTier.createOnHeapCache(cache, new UnboundedPool())), OffHeapDiskStoreFactory.create(cache, new UnboundedPool(), null),
        cache.getCacheConfiguration());
    for (int i = 0; i < 2040; i++) {
      store.put(new Element(i, value(i)));
    }
    // Every seventh key is read back through the tiers.
    for (int i = 0; i < 2040; i += 7) {
      assertEquals(value(i), store.get(i).getObjectValue());
    }
    store.dispose();
    assertFalse(new File(folder.getRoot(), "tiered.data").exists());
  }

  @Test
  public void persistentCacheGetsItsElementsBackFromTheIndexWrittenOnDispose() {
    CacheManager manager = manager();
    Cache cache = cache(manager, persistent("j4"));
    CacheStore store = store(cache, OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null));
    for (int i = 0; i < 100; i++) {
      store.put(new Element(i, value(i)));
    }
    store.remove(3);
    // Key 3 is removed and 5 is replaced, so 99 elements are stored, key 5 holding "five".
    store.put(new Element(5, "five"));
    store.dispose();
    assertTrue(new File(folder.getRoot(), "j4.index").isFile());
    // Shutting this manager down frees the path, so the next manager reads the same files; compare
    // the conflicting manager in the next test.
    manager.shutdown();

    cache = cache(manager(), persistent("j4"));
    store = store(cache, OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null));
    // Size and contents come back from j4.index and the data file.
    assertEquals(99, store.getSize());
    for (int i = 0; i < 100; i++) {
      Element e = store.get(i);
      assertEquals(i == 3 ? null : i == 5 ? "five" : value(i), e == null ? null : e.getObjectValue());
    }
    // The recovered store still takes new elements.
    store.put(new Element(100, value(100)));
    assertEquals(value(100), store.get(100).getObjectValue());
    store.dispose();
  }

  @Test
  public void persistentStoreStartsEmptyWithoutAUsableIndexOrInAnAutoCreatedPath() throws Exception {
    Cache cache = cache(manager(), persistent("rules"));
    File data = new File(folder.getRoot(), "rules.data");
    File index = new File(folder.getRoot(), "rules.index");
    persistElements(cache, 10);
    // A normal dispose and reopen recovers all 10.
    assertEquals(10, recoveredSize(cache));

    assertTrue(index.delete());
    // With the index gone, recovery starts empty.
    assertEquals(0, recoveredSize(cache));

    persistElements(cache, 10);
    assertTrue(data.delete());
    // With the data file gone, recovery starts empty as well.
    assertEquals(0, recoveredSize(cache));

    persistElements(cache, 10);
    // Moves the data file's modification time 5000 ms into the future, so it is newer than the
    // index; recovery then starts empty.
    assertTrue(data.setLastModified(System.currentTimeMillis() + 5000));
    assertEquals(0, recoveredSize(cache));

    persistElements(cache, 10);
    FileOutputStream out = new FileOutputStream(index);
    // An index file of three bytes that are not a written index leads to an empty start.
    out.write(new byte[] {1, 2, 3});
    out.close();
    assertEquals(0, recoveredSize(cache));

    // The first manager still owns the root path, so this second one is given another path and its
    // data file lies elsewhere.
    Cache other = cache(manager(), persistent("rules"));
    File otherData = other.getCacheManager().getDiskStorePathManager().getFile("rules", ".data");
    assertFalse(otherData.equals(data));
    persistElements(other, 10);
    assertTrue(otherData.isFile());
    assertEquals(0, recoveredSize(other));
  }

  @Test
  public void recoveredElementsCountTowardsMaxEntriesLocalDisk() {
    // The disk holds at most 50 entries.
    Cache cache = cache(manager(), persistent("capped").maxEntriesLocalDisk(50));
    persistElements(cache, 50);
    // Registered after the 50 were persisted, so only evictions by the recovered store are
    // counted.
    List<Element> evicted = evictions(cache);
    OffHeapPersistentDiskStore disk = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), null);
    assertEquals(50, disk.getSize());
    for (int i = 50; i < 80; i++) {
      disk.put(new Element(i, value(i)));
    }
    // The 50 recovered entries count against the cap, so 30 new puts cause exactly 30 evictions.
    assertEquals(50, disk.getSize());
    assertEquals(30, evicted.size());
    disk.dispose();
  }

  @Test
  public void boundedDiskPoolEvictsFromTheLargestStoreAndRefusesElementsLargerThanItself() {
    CacheManager manager = manager();
    Cache first = cache(manager, new CacheConfiguration().name("first").overflowToDisk(true));
    Cache second = cache(manager, new CacheConfiguration().name("second").overflowToDisk(true));
    List<Element> evictedFromSecond = evictions(second);
    // 64 * 1024 = 65,536 bytes shared by both disk stores.
    BoundedPool pool = new BoundedPool(64 * 1024);
    OffHeapDiskStore firstDisk = OffHeapDiskStoreFactory.create(first, pool, null);
    OffHeapDiskStore secondDisk = OffHeapDiskStoreFactory.create(second, pool, null);

    for (int i = 0; i < 100; i++) {
      firstDisk.put(new Element(i, value(i)));
    }
    // 100 values do not fit in the pool, so the first store has already evicted some.
    assertTrue(firstDisk.getSize() < 100);
    assertTrue(pool.getSize() <= 64 * 1024);
    int firstSize = firstDisk.getSize();
    for (int i = 0; i < 20; i++) {
      secondDisk.put(new Element(i, value(i)));
    }
    assertEquals(20, secondDisk.getSize());
    // Room for the second store's 20 comes from the first, the larger one, which loses at least
    // 20.
    assertTrue(firstDisk.getSize() <= firstSize - 20);
    assertTrue(pool.getSize() <= 64 * 1024);

    Element big = new Element("big", new byte[100 * 1024]);
    // 100 KB is more than the whole pool: put returns true, yet the element is not held and is the
    // last one reported evicted.
    assertTrue(secondDisk.put(big));
    assertFalse(secondDisk.containsKey("big"));
    assertEquals(big, evictedFromSecond.get(evictedFromSecond.size() - 1));

    firstDisk.dispose();
    assertEquals(1, pool.getPoolAccessors().size());
    // After the first store is disposed only the second's accessor remains, and the pool's size is
    // exactly the second store's bytes on disk.
    assertEquals(secondDisk.getOnDiskSizeInBytes(), pool.getSize());
    secondDisk.dispose();
  }

  @Test
  public void searchableDiskCacheIsIndexedAndARecoveredStoreIndexesItsElementsAgain() {
    CacheManager manager = manager();
    // Persistent cache with an Integer "age" search attribute.
    Cache cache = cache(manager, persistent("people").searchable(new Searchable().searchAttribute(new SearchAttribute().name("age").type("java.lang.Integer"))));
    LuceneIndexedSearchManager search = search(manager);
    OffHeapPersistentDiskStore disk = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), search);
    for (int i = 0; i < 10; i++) {
      disk.put(new Element(i, new Aged(i)));
    }
    disk.remove(2);
    // Ages 0 to 9 with 2 removed leave 0, 1, 3 and 4 under five.
    assertEquals(new TreeSet<Object>(Arrays.asList(0, 1, 3, 4)), youngerThanFive(cache, disk));
    disk.dispose();
    search.shutdown();

    // A new search manager whose index starts in fresh memory pages, so the same answer after
    // recovery comes from the store indexing its recovered elements again.
    search = search(manager);
    disk = OffHeapDiskStoreFactory.createPersistent(cache, new UnboundedPool(), search);
    assertEquals(new TreeSet<Object>(Arrays.asList(0, 1, 3, 4)), youngerThanFive(cache, disk));
    disk.dispose();
    search.shutdown();
  }

  /**
   * A search manager whose index lies in pages of memory, so that nothing of it outlives it.
   */
  private static LuceneIndexedSearchManager search(CacheManager manager) {
    LuceneIndexedSearchManager search = new LuceneIndexedSearchManager(manager.getDiskStorePathManager(),
        new UpfrontAllocatingPageSource(new OffHeapBufferSource(), 16 << 20, 16 << 20, 1 << 20));
    search.startup();
    return search;
  }

  private static TreeSet<Object> youngerThanFive(Cache cache, OffHeapDiskStore disk) {
    TreeSet<Object> keys = new TreeSet<Object>();
    // The query runs on the disk store directly, not through the cache.
    for (Result result : disk.executeQuery(new StoreQuery(cache).includeKeys().addCriteria(new LessThan("age", 5))).all()) {
      keys.add(result.getKey());
    }
    return keys;
  }

  public static final class Aged implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int age;

    Aged(int age) {
      this.age = age;
    }

    /**
     * Returns the age as an Integer, the type the "age" search attribute is declared with.
     */
    public Integer getAge() {
      return age;
    }
  }
}
