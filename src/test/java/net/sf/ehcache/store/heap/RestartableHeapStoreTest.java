package net.sf.ehcache.store.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.CacheStoreHelper;
import net.sf.ehcache.Element;
import net.sf.ehcache.WithoutFeaturesManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.util.LongSequence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Restartable heap caches of a manager with its own disk path, which the start gives their stores; the element-id
 * sequence and the log order are checked on a restartability of the test's own.
 */
public class RestartableHeapStoreTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set by both start and startOwn; each test shuts it down itself.
   */
  private CacheManager manager;

  /**
   * The cache "c" of a new manager on the path whose configuration names the caches.
   */
  private Cache start(String path, CacheConfiguration... caches) {
    Configuration config = new Configuration().diskStorePath(path);
    for (CacheConfiguration cache : caches) {
      config.cache(cache);
    }
    manager = new CacheManager(config);
    // Even when no configuration names "c", it is present here if recovered from the path's log,
    // as the first test's third start shows.
    return (Cache) manager.getEhcache("c");
  }

  private static CacheConfiguration restartable(boolean synchronous) {
    return new CacheConfiguration().name("c").persistence(new PersistenceConfiguration()
        .strategy(PersistenceConfiguration.Strategy.LOCALRESTARTABLE).synchronousWrites(synchronous));
  }

  private static Map<Object, Object> contents(Cache cache) {
    Map<Object, Object> contents = new HashMap<Object, Object>();
    for (Object key : cache.getKeys()) {
      contents.put(key, cache.get(key).getObjectValue());
    }
    return contents;
  }

  @Test
  public void liveElementsSurviveRestartsAndAnUnaddedCacheIsRecreated() {
    for (boolean synchronous : new boolean[] {true, false}) {
      // Each pass has its own subdirectory, "true" or "false", so the two passes never share a
      // log.
      String path = folder.getRoot() + "/" + synchronous;
      Cache cache = start(path, restartable(synchronous));
      assertTrue(new CacheStoreHelper(cache).getStore() instanceof RestartableHeapStore);
      cache.put(new Element("a", 1));
      cache.put(new Element("b", 2));
      cache.put(new Element("a", 3));
      cache.remove("b");
      // After overwriting a with 3 and removing b, the cache holds a = 3 and d = Date(4), the two
      // entries checked next.
      cache.put(new Element("d", new Date(4)));
      Map<Object, Object> expected = contents(cache);
      assertEquals(2, expected.size());
      manager.shutdown();

      // Same path and configuration: the recovered contents must equal those recorded before
      // shutdown.
      cache = start(path, restartable(synchronous));
      assertEquals(expected, contents(cache));
      cache.put(new Element("e", 5));
      expected.put("e", 5);
      manager.shutdown();

      cache = start(path);
      // Started with no cache configured: the recreated cache keeps the synchronous-writes setting
      // it was created with.
      assertEquals(synchronous, cache.getCacheConfiguration().getPersistenceConfiguration().getSynchronousWrites());
      assertEquals(expected, contents(cache));
      manager.shutdown();
    }
  }

  @Test
  public void aCacheRecoveredWithAClashingConfigurationIsRefused() {
    String path = folder.getRoot().getPath();
    start(path, restartable(true));
    manager.shutdown();
    try {
      // Same name on the same path, but without restartable persistence, which clashes with the
      // recovered cache.
      start(path, new CacheConfiguration().name("c"));
      fail();
    } catch (InvalidConfigurationException e) {
      assertEquals("Cannot recover previously created restartable cache 'c' to a non-restartable cache.", e.getMessage());
    }
  }

  /**
   * The default path is the temporary directory, here one of the test's own.
   */
  @Test
  public void theDefaultOrAnAutoCreatedDiskPathIsRefused() throws Exception {
    // Saved so that the finally block can restore it.
    String tmpdir = System.getProperty("java.io.tmpdir");
    // With the property pointed at a folder of this test's own, the default path lands inside the
    // test's directory.
    System.setProperty("java.io.tmpdir", folder.newFolder().getPath());
    CacheManager other = new CacheManager(new Configuration().diskStorePath(folder.getRoot().getPath()));
    other.getDiskStorePathManager().getFile("x");
    try {
      // null leaves the default path in use; the root path collides with the manager made above.
      for (String path : new String[] {null, folder.getRoot().getPath()}) {
        try {
          start(path, restartable(true));
          fail();
        } catch (InvalidConfigurationException e) {
          assertTrue(e.getMessage(), e.getMessage().startsWith(path == null ? "The disk path for this cache manager is the default path."
              : "The disk path for this cache manager has been auto-generated due to a path conflict with another cache manager."));
        }
      }
    } finally {
      other.shutdown();
      System.setProperty("java.io.tmpdir", tmpdir);
    }
  }

  private EhcacheRestartability restartability;

  /**
   * A restartability of the test's own, on a manager that has no features manager.
   */
  private void startOwn() {
    manager = new CacheManager(WithoutFeaturesManager.configuration().diskStorePath(folder.getRoot().getPath()));
    restartability = new EhcacheRestartability(manager);
  }

  /**
   * The started restartability's store of a restartable cache "c".
   */
  private Store startOwnStore() {
    startOwn();
    Cache cache = new Cache(restartable(true));
    manager.addCache(cache);
    // The store is created before the restartability starts, so startup recovers it.
    Store store = RestartableHeapStore.create(restartability, true, cache, new UnboundedPool());
    restartability.startup();
    return store;
  }

  private void stopOwn() {
    manager.shutdown();
    restartability.shutdown();
  }

  @Test
  public void elementIdsGoOnRisingAfterARestart() {
    startOwn();
    // Started with no store created; the sequence for "c" is taken straight from the
    // restartability.
    restartability.startup();
    LongSequence ids = restartability.getElementIdSequence("c");
    long last = ids.next();
    // One first id plus 25001 more, each exactly one above the last.
    for (int i = 0; i < 25001; i++) {
      long next = ids.next();
      assertEquals(last + 1, next);
      last = next;
    }
    stopOwn();
    startOwn();
    restartability.startup();
    // After a restart the sequence continues above the last id handed out.
    assertTrue(restartability.getElementIdSequence("c").next() > last);
    stopOwn();
  }

  @Test
  public void aClearedMapOffersNoRemovedEntryForCompaction() {
    startOwn();
    Cache cache = new Cache(restartable(true));
    manager.addCache(cache);
    // The backing map comes straight from the factory, so its object manager stripe can be read.
    RestartableSelectableConcurrentHashMap map = (RestartableSelectableConcurrentHashMap) new RestartableHeapStore.RestartableBackingMapFactory(
        restartability, true, manager.getConfiguration(), cache.getCacheConfiguration())
        .newBackingMap(new UnboundedPool().createPoolAccessor(null, 0, false), 1, 0, cache.getCacheEventNotificationService());
    restartability.startup();
    map.put("a", new Element("a", 1), 0);
    // A put leaves a lowest LSN on the stripe, the entry compaction could work on.
    assertNotNull(map.getObjectManagerStripe().getLowestLsn());
    map.clear();
    // After clear no LSN remains, so nothing removed is offered for compaction.
    assertNull(map.getObjectManagerStripe().getLowestLsn());
    stopOwn();
  }

  /**
   * A put made in one thread's controlled transaction and a removal of the same key by another thread before it
   * commits are logged in the order they were made.
   */
  @Test
  public void aRemovalDuringAnotherThreadsControlledTransactionStaysAfterRestart() throws Exception {
    final Store store = startOwnStore();
    // Begins the transaction in this thread; the put below is made inside it.
    restartability.beginCacheStoreTransaction(true);
    store.put(new Element("a", 1));
    Thread remover = new Thread() {
      @Override
      public void run() {
        store.remove("a");
      }
    };
    remover.start();
    // The removal finishes in the other thread before the commit on the next line.
    remover.join();
    restartability.commitCacheStoreTransaction();
    stopOwn();
    // After restart "a" is absent, so the removal was replayed after the put.
    assertNull(startOwnStore().get("a"));
    stopOwn();
  }
}
