/*
 * Tests how a cache manager starts and runs its caches with no licence present: which store a
 * configuration gets, which options are refused and with what message, and which data survives a
 * restart on the same disk path. start() records each manager in a field that the @After method
 * shuts down, and tests that restart shut the running manager down themselves before starting the
 * next one on the same temporary folder. Helpers reach a cache's store so tests can check its
 * class, disk size and soft-lock manager.
 */
package net.sf.ehcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheConfiguration.TransactionalMode;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration.Strategy;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.store.ElementIdAssigningStore;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.TxCopyingCacheStore;
import net.sf.ehcache.transaction.AbstractSoftLockManager;
import net.sf.ehcache.transaction.SoftLockID;
import net.sf.ehcache.transaction.SoftLockManagerImpl;
import net.sf.ehcache.transaction.TransactionID;
import net.sf.ehcache.transaction.TransactionIDFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.license.LicenseException;
import org.quarorio.license.ehcache.LicenseManager;

/**
 * The start as the host's cache manager drives it: each manager's configuration names its caches, and no licence is
 * present.
 */
public class EnterpriseFeaturesManagerTest {

  /**
   * Its root is the disk store path of every manager started through start(CacheConfiguration...).
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The manager last started, shut down after the test.
   */
  private CacheManager manager;

  @After
  public void shutdown() {
    // Null when no manager was created.
    if (manager != null) {
      manager.shutdown();
    }
  }

  /**
   * The caches are added to the configuration before the manager is built, so it starts with all
   * of them; the field is assigned only if construction succeeds.
   */
  private CacheManager start(Configuration config, CacheConfiguration... caches) {
    for (CacheConfiguration cache : caches) {
      config.cache(cache);
    }
    manager = new CacheManager(config);
    return manager;
  }

  private CacheManager start(CacheConfiguration... caches) {
    return start(new Configuration().diskStorePath(folder.getRoot().getPath()), caches);
  }

  private static Cache cache(CacheManager manager, String name) {
    return (Cache) manager.getEhcache(name);
  }

  private static Store store(CacheManager manager, String name) {
    // Reads the store behind the cache through CacheStoreHelper, so tests can assert on its class
    // and sizes.
    return new CacheStoreHelper(cache(manager, name)).getStore();
  }

  private static CacheConfiguration restartable(String name) {
    return new CacheConfiguration().name(name).persistence(new PersistenceConfiguration().strategy(Strategy.LOCALRESTARTABLE));
  }

  @Test
  public void aCacheWithoutOverflowKeepsItsElementsInTheMemoryStore() {
    start(new CacheConfiguration().name("j1"));
    // A cache with no overflow or persistence is backed directly by a MemoryStore.
    assertEquals(MemoryStore.class, store(manager, "j1").getClass());
    cache(manager, "j1").put(new Element("a", 1));
    assertEquals(1, cache(manager, "j1").get("a").getObjectValue());
  }

  @Test
  public void aDistributedCacheOfAnUnclusteredManagerIsRefused() {
    try {
      // Distributed persistence needs a clustered manager; this one has no Terracotta
      // configuration, so construction fails with the exact message checked below.
      start(new CacheConfiguration().name("d").persistence(new PersistenceConfiguration().strategy(Strategy.DISTRIBUTED)));
      fail();
    } catch (InvalidConfigurationException e) {
      assertEquals("Cannot use \"distributed\" persistence in an unclustered cache.", e.getMessage());
    }
  }

  @Test
  public void diskCachesWorkAndAPersistentOneIsBackAfterARestart() {
    CacheConfiguration persistent = new CacheConfiguration().name("j4").maxEntriesLocalHeap(5).overflowToDisk(true)
        .diskPersistent(true).persistence(new PersistenceConfiguration().strategy(Strategy.LOCALTEMPSWAP));
    // Both caches keep at most 5 entries on heap and overflow to disk; only j4 is disk-persistent.
    start(new CacheConfiguration().name("j3").maxEntriesLocalHeap(5).overflowToDisk(true), persistent);
    for (String name : new String[] {"j3", "j4"}) {
      for (int i = 0; i < 10; i++) {
        cache(manager, name).put(new Element(i, "v" + i));
      }
      for (int i = 0; i < 10; i++) {
        assertEquals("v" + i, cache(manager, name).get(i).getObjectValue());
      }
      // All 10 entries, including those also held on heap, are counted on disk.
      assertEquals(10, store(manager, name).getOnDiskSize());
    }
    File data = new File(folder.getRoot(), "j3.data");
    assertTrue(data.isFile());
    manager.shutdown();
    // The data file of the non-persistent cache is removed at shutdown.
    assertFalse(data.exists());

    // Only the persistent cache is configured again, and its 10 entries are read back from the
    // same folder.
    Cache cache = cache(start(persistent), "j4");
    assertEquals(10, cache.getKeys().size());
    for (int i = 0; i < 10; i++) {
      assertEquals("v" + i, cache.get(i).getObjectValue());
    }
  }

  /**
   * Past the disk bound a put evicts, even when every other entry of its segment is held by the heap tier.
   */
  @Test(timeout = 30000)
  public void aDiskCacheFullPastItsBoundWhileTheHeapTierHoldsTheRestEvictsOrKeepsEveryKey() {
    // With 10 entries on heap and 40 on disk, 160 puts cannot all stay, so the listener must see
    // evictions.
    Cache cache = cache(start(new CacheConfiguration().name("j3").maxEntriesLocalHeap(10).overflowToDisk(true).maxEntriesLocalDisk(40)), "j3");
    final Set<Object> evicted = new HashSet<Object>();
    cache.getCacheEventNotificationService().registerListener(new CacheEventListener() {
      @Override
      public void notifyElementEvicted(Ehcache c, Element element) {
        evicted.add(element.getObjectKey());
      }

      @Override
      public void notifyElementExpired(Ehcache c, Element element) {
      }
    });
    Set<String> keys = new HashSet<String>();
    for (int i = 0; i < 10; i++) {
      cache.put(new Element("keep-" + i, i));
      // Reading each keep- key right after its put makes it recently used before the town- keys
      // arrive.
      cache.get("keep-" + i);
      keys.add("keep-" + i);
    }
    for (int i = 0; i < 150; i++) {
      cache.put(new Element("town-" + i, i));
      keys.add("town-" + i);
    }
    assertFalse(evicted.isEmpty());
    for (String key : keys) {
      // Comparing the two booleans with != is an exclusive or: each key must be either reported
      // evicted or still readable, never both and never neither.
      assertTrue(key, evicted.contains(key) != (cache.get(key) != null));
    }
  }

  private static String licenceMessage() {
    try {
      // Gets the message LicenseManager gives when no licence is present; if the check passes, the
      // AssertionError propagates and fails the calling test.
      LicenseManager.assertLicenseValid();
      throw new AssertionError();
    } catch (LicenseException e) {
      return e.getMessage();
    }
  }

  @Test
  public void offHeapAndWanReplicationAreRefusedWithoutALicence() {
    // Recorded so the refused starts below can be shown to leave off-heap usage unchanged.
    long committed = LicenseManager.getCurrentOffHeapUsage();
    try {
      start(new CacheConfiguration().name("j11").overflowToOffHeap(true).maxBytesLocalOffHeap(1 << 20));
      fail();
    } catch (CacheException e) {
      // The exception must be exactly CacheException, not a subclass.
      assertEquals(CacheException.class, e.getClass());
      assertEquals(licenceMessage(), e.getMessage());
    }

    // With the off-heap search index requested, a manager without a manager-level
    // maxBytesLocalOffHeap is refused as misconfigured, and one with it reaches the licence check;
    // the finally clears the property so later tests do not see it.
    System.setProperty("net.sf.ehcache.search.useOffheapIndex", "true");
    try {
      start();
      fail();
    } catch (InvalidConfigurationException e) {
      assertEquals("To use offheap search index you must configure a cacheManager level maxBytesLocalOffHeap", e.getMessage());
    }
    try {
      start(new Configuration().maxBytesLocalOffHeap(1 << 20));
      fail();
    } catch (LicenseException e) {
      assertEquals(licenceMessage(), e.getMessage());
    } finally {
      System.clearProperty("net.sf.ehcache.search.useOffheapIndex");
    }
    assertEquals(committed, LicenseManager.getCurrentOffHeapUsage());

    try {
      // WAN replication fails on the licence check with the same message.
      start(new Configuration().terracotta(new TerracottaClientConfiguration().wanReplication(true)));
      fail();
    } catch (LicenseException e) {
      assertEquals(licenceMessage(), e.getMessage());
    }
  }

  @Test
  public void searchableCachesGiveElementIdsARestartableOneFromItsPersistedSequence() {
    // r is restartable and m is not; both are searchable.
    start(restartable("r").searchable(new Searchable()), new CacheConfiguration().name("m").searchable(new Searchable()));
    // The store of the non-restartable searchable cache assigns element ids.
    assertTrue(store(manager, "m") instanceof ElementIdAssigningStore);
    Element first = new Element("a", 1);
    cache(manager, "r").put(first);
    assertTrue(ElementIdHelper.hasId(first));
    manager.shutdown();

    Element next = new Element("b", 2);
    cache(start(restartable("r").searchable(new Searchable())), "r").put(next);
    // The id given after the restart is greater than the one before it, so the sequence continued
    // rather than starting over.
    assertTrue(ElementIdHelper.getId(next) > ElementIdHelper.getId(first));
  }

  /**
   * Transaction ids are made by the factory chosen at their first use.
   */
  @Test
  public void transactionIdsAndSoftLocksAreRestartableOnlyOnceTheRestartabilityIsBootstrapped() {
    start(new CacheConfiguration().name("p").transactionalMode(TransactionalMode.LOCAL));
    TransactionIDFactory ids = manager.getOrCreateTransactionIDFactory();
    // Creating the first id fixes the factory as non-persistent, since no restartable cache exists
    // yet; a restartable transactional cache can then no longer be added.
    ids.createTransactionID();
    assertEquals(Boolean.FALSE, ids.isPersistent());
    try {
      manager.addCache(new Cache(restartable("r").transactionalMode(TransactionalMode.LOCAL)));
      fail();
    } catch (InvalidConfigurationException e) {
      assertEquals("Transactions system is already bootstrapped as non-persistent - cannot add a restartable cache", e.getMessage());
    }
    manager.shutdown();

    // With the restartable cache in the starting configuration the factory is persistent, while
    // the non-restartable p keeps a SoftLockManagerImpl.
    start(restartable("r").transactionalMode(TransactionalMode.LOCAL), new CacheConfiguration().name("p").transactionalMode(TransactionalMode.LOCAL));
    ids = manager.getOrCreateTransactionIDFactory();
    TransactionID open = ids.createTransactionID();
    assertEquals(Boolean.TRUE, ids.isPersistent());
    assertEquals(SoftLockManagerImpl.class, softLocks("p").getClass());
    // One soft lock is for a new key with no old element, the other replaces an existing value;
    // both are looked up by id after the restart.
    SoftLockID added = softLocks("r").createSoftLockID(open, "a", new Element("a", 1), null);
    SoftLockID replaced = softLocks("r").createSoftLockID(open, "b", new Element("b", 2), new Element("b", 0));
    manager.shutdown();

    start(restartable("r").transactionalMode(TransactionalMode.LOCAL));
    // Only r is configured again, and both soft locks come back with their keys.
    assertEquals("a", softLocks("r").findSoftLockById(added).getKey());
    assertEquals("b", softLocks("r").findSoftLockById(replaced).getKey());
  }

  private AbstractSoftLockManager softLocks(String name) {
    // Casts assume a transactional cache, whose store is a TxCopyingCacheStore holding the
    // soft-lock manager.
    return (AbstractSoftLockManager) ((TxCopyingCacheStore) store(manager, name)).getSoftLockManager();
  }

  @Test
  public void maxBytesAllocatableFailsWithoutALicenceAsTheLicenceCodeDoes() {
    // Records the class of exception the licence code throws with no licence;
    // getMaxBytesAllocatable must fail with that same class.
    Class<?> licenceFailure = null;
    try {
      LicenseManager.getEhcacheOffHeapTotalSizeLimit();
      fail();
    } catch (RuntimeException e) {
      licenceFailure = e.getClass();
    }
    try {
      EnterpriseFeaturesManager.getMaxBytesAllocatable();
      fail();
    } catch (RuntimeException e) {
      assertEquals(licenceFailure, e.getClass());
    }
  }
}
