package net.sf.ehcache.store.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.event.CacheManagerEventListener;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.util.LongSequence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Restartable heap caches under a manager with its own disk path. As the features manager does, a restartable cache
 * gets its store from {@link RestartableHeapStore#create} when it is added (by the test or, on restart, by the
 * restartability), and the restartability is started once the caches are added and shut down with the manager.
 */
public class RestartableHeapStoreTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private CacheManager manager;
  private EhcacheRestartability restartability;
  private final Map<String, Store> stores = new HashMap<String, Store>();

  private void start(String path, CacheConfiguration... caches) {
    manager = new CacheManager(new Configuration().diskStorePath(path));
    restartability = new EhcacheRestartability(manager);
    stores.clear();
    manager.getCacheManagerEventListenerRegistry().registerListener(new CacheManagerEventListener() {
      @Override
      public void notifyCacheAdded(String name) {
        Cache cache = (Cache) manager.getEhcache(name);
        PersistenceConfiguration persistence = cache.getCacheConfiguration().getPersistenceConfiguration();
        if (persistence != null && persistence.getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE) {
          stores.put(name, RestartableHeapStore.create(restartability, persistence.getSynchronousWrites(), cache, new UnboundedPool()));
        }
      }

      @Override
      public void init() {
      }

      @Override
      public Status getStatus() {
        return Status.STATUS_ALIVE;
      }

      @Override
      public void dispose() {
      }

      @Override
      public void notifyCacheRemoved(String name) {
      }
    });
    for (CacheConfiguration cache : caches) {
      manager.addCache(new Cache(cache));
    }
    restartability.startup();
  }

  private void stop() {
    manager.shutdown();
    restartability.shutdown();
  }

  private static CacheConfiguration restartable(boolean synchronous) {
    return new CacheConfiguration().name("c").persistence(new PersistenceConfiguration()
        .strategy(PersistenceConfiguration.Strategy.LOCALRESTARTABLE).synchronousWrites(synchronous));
  }

  private Map<Object, Object> contents(String cache) {
    Map<Object, Object> contents = new HashMap<Object, Object>();
    Store store = stores.get(cache);
    for (Object key : store.getKeys()) {
      contents.put(key, store.get(key).getObjectValue());
    }
    return contents;
  }

  @Test
  public void liveElementsSurviveRestartsAndAnUnaddedCacheIsRecreated() {
    for (boolean synchronous : new boolean[] {true, false}) {
      String path = folder.getRoot() + "/" + synchronous;
      start(path, restartable(synchronous));
      Store store = stores.get("c");
      store.put(new Element("a", 1));
      store.put(new Element("b", 2));
      store.put(new Element("a", 3));
      store.remove("b");
      store.put(new Element("d", new Date(4)));
      Map<Object, Object> expected = contents("c");
      assertEquals(2, expected.size());
      stop();

      start(path, restartable(synchronous));
      assertEquals(expected, contents("c"));
      stores.get("c").put(new Element("e", 5));
      expected.put("e", 5);
      stop();

      start(path);
      assertEquals(synchronous, manager.getEhcache("c").getCacheConfiguration().getPersistenceConfiguration().getSynchronousWrites());
      assertEquals(expected, contents("c"));
      stop();
    }
  }

  @Test
  public void aCacheRecoveredWithAClashingConfigurationIsRefused() {
    String path = folder.getRoot().getPath();
    start(path, restartable(true));
    stop();
    try {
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
    String tmpdir = System.getProperty("java.io.tmpdir");
    System.setProperty("java.io.tmpdir", folder.newFolder().getPath());
    CacheManager other = new CacheManager(new Configuration().diskStorePath(folder.getRoot().getPath()));
    other.getDiskStorePathManager().getFile("x");
    try {
      for (String path : new String[] {null, folder.getRoot().getPath()}) {
        try {
          start(path, restartable(true));
          fail();
        } catch (InvalidConfigurationException e) {
          assertTrue(e.getMessage(), e.getMessage().startsWith(path == null ? "The disk path for this cache manager is the default path."
              : "The disk path for this cache manager has been auto-generated due to a path conflict with another cache manager."));
        }
        manager.shutdown();
      }
    } finally {
      other.shutdown();
      System.setProperty("java.io.tmpdir", tmpdir);
    }
  }

  @Test
  public void elementIdsGoOnRisingAfterARestart() {
    String path = folder.getRoot().getPath();
    start(path);
    LongSequence ids = restartability.getElementIdSequence("c");
    long last = ids.next();
    for (int i = 0; i < 25001; i++) {
      long next = ids.next();
      assertEquals(last + 1, next);
      last = next;
    }
    stop();
    start(path);
    assertTrue(restartability.getElementIdSequence("c").next() > last);
    stop();
  }

  /**
   * A put made in one thread's controlled transaction and a removal of the same key by another thread before it
   * commits are logged in the order they were made.
   */
  @Test
  public void aRemovalDuringAnotherThreadsControlledTransactionStaysAfterRestart() throws Exception {
    String path = folder.getRoot().getPath();
    start(path, restartable(true));
    final Store store = stores.get("c");
    restartability.beginCacheStoreTransaction(true);
    store.put(new Element("a", 1));
    Thread remover = new Thread() {
      @Override
      public void run() {
        store.remove("a");
      }
    };
    remover.start();
    remover.join();
    restartability.commitCacheStoreTransaction();
    stop();
    start(path, restartable(true));
    assertNull(stores.get("c").get("a"));
    stop();
  }
}
