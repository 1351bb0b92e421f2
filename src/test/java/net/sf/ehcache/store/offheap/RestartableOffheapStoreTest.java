/*
 * Runs a manager through start and stop cycles over one temporary disk path, so that a second
 * start replays what the first wrote. start builds the manager, the restartability and an optional
 * shared pool, and records one store per cache in stores. stop shuts the pieces down again. One
 * test checks that replay restores the final result of puts, a replace and a remove. The other
 * checks that replaying into a smaller pool evicts until the data fits.
 */
package net.sf.ehcache.store.offheap;

import static net.sf.ehcache.store.offheap.OffHeapStoreTest.MB;
import static net.sf.ehcache.store.offheap.OffHeapStoreTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.WithoutFeaturesManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.CacheStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolImpl;
import net.sf.ehcache.store.restartability.EhcacheRestartability;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Restartable off-heap caches under a manager with its own disk path: as the features manager does, each cache gets a
 * heap caching tier in front of the restartable off-heap authority when it is added, and the restartability is started
 * once the caches are added.
 */
public class RestartableOffheapStoreTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private CacheManager manager;
  private EhcacheRestartability restartability;
  private OffHeapPool pool;
  /**
   * Keyed by cache name; each start overwrites the entries for its caches, so lookups after a
   * restart reach the new stores.
   */
  private final Map<String, Store> stores = new HashMap<String, Store>();

  /**
   * @param poolBytes size of the manager's pool, 0 for none
   */
  private void start(long poolBytes, CacheConfiguration... caches) {
    manager = new CacheManager(WithoutFeaturesManager.configuration().diskStorePath(folder.getRoot().getPath()));
    restartability = new EhcacheRestartability(manager);
    // The pool is divided among as many participants as there are caches; poolBytes of 0 hands a
    // null pool to every authority.
    pool = poolBytes == 0 ? null : new OffHeapPoolImpl(new HeuristicPoolConfiguration("manager", poolBytes, caches.length));
    for (CacheConfiguration config : caches) {
      Cache cache = new Cache(config);
      manager.addCache(cache);
      // Every restartable authority is created here, before the startup call below.
      stores.put(config.getName(), new CacheStore(OnHeapCachingTier.createOnHeapCache(cache, new UnboundedPool()),
          OffHeapStoreFactory.createRestartableAuthority(restartability, cache, pool, null, true)));
    }
    restartability.startup();
  }

  private void stop() {
    // The manager is shut down first and the restartability after it.
    manager.shutdown();
    restartability.shutdown();
  }

  private static CacheConfiguration restartable(String name, long offHeapBytes) {
    // Synchronous writes are requested, so a test can stop right after its last mutation.
    return new CacheConfiguration().name(name).overflowToOffHeap(true).maxBytesLocalOffHeap(offHeapBytes)
        .persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALRESTARTABLE).synchronousWrites(true));
  }

  /**
   * Merges the keys and values of the named caches into one map; the tests give each cache
   * distinct keys, so nothing is overwritten.
   */
  private Map<Object, Object> contents(String... caches) {
    Map<Object, Object> contents = new HashMap<Object, Object>();
    for (String cache : caches) {
      for (Object key : stores.get(cache).getKeys()) {
        contents.put(key, stores.get(cache).get(key).getObjectValue());
      }
    }
    return contents;
  }

  @Test
  public void elementsComeBackOffHeapAfterRestart() {
    start(0, restartable("c", MB));
    Store store = stores.get("c");
    store.put(new Element(1, "one"));
    store.put(new Element(2, new Date(2)));
    store.put(new Element(3, "three"));
    store.replace(new Element(1, "uno"));
    store.remove(3);
    Map<Object, Object> expected = contents("c");
    // What should survive the replace and the remove: 1 maps to "uno" and 2 to Date(2).
    assertEquals(2, expected.size());
    stop();

    start(0, restartable("c", MB));
    // Both surviving entries are found off-heap after replay, with the same values as before the
    // stop.
    assertEquals(2, stores.get("c").getOffHeapSize());
    assertEquals(expected, contents("c"));
    stop();
  }

  @Test
  public void replayIntoASmallerPoolEvictsToFitIt() {
    // Keys 0 to 1999 go to c and 2000 to 3999 to d, about 4 MB of values for a 2 MB pool, so
    // eviction already happens on the first run.
    start(2 * MB, restartable("c", 0), restartable("d", 0));
    for (int i = 0; i < 4000; i++) {
      stores.get(i < 2000 ? "c" : "d").put(new Element(i, value(i)));
    }
    Map<Object, Object> before = contents("c", "d");
    stop();

    // The same data is replayed into a 1 MB pool, so more must be evicted, yet d still keeps some
    // entries and every survivor keeps its old value.
    start(MB, restartable("c", 0), restartable("d", 0));
    assertTrue(stores.get("d").getSize() > 0);
    Map<Object, Object> after = contents("c", "d");
    assertTrue(after.size() < before.size());
    for (Map.Entry<Object, Object> e : after.entrySet()) {
      assertEquals(before.get(e.getKey()), e.getValue());
    }
    assertTrue(OffHeapPoolTest.poolUse(pool) <= MB);
    stop();
  }
}
