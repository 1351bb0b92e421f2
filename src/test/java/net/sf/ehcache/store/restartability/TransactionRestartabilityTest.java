/*
 * Checks that transaction ids and soft locks written through the restartability come back after a
 * restart. Each test starts a manager on the temporary folder, records state, stops, then starts
 * again on the same folder and checks what was replayed. The manager, restartability and lock
 * fields are replaced on every start, so assertions after a restart read the objects of the newest
 * run.
 */
package net.sf.ehcache.store.restartability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.transaction.xa.Xid;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.WithoutFeaturesManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.transaction.Decision;
import net.sf.ehcache.transaction.SoftLock;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockID;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.TransactionID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transaction ids and soft locks kept by the restartability of a manager with its own disk path. As the features
 * manager does, the factory is asked for once the restartability is bootstrapped, and a restartable cache's soft-lock
 * manager is made before the restartability starts.
 */
public class TransactionRestartabilityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private CacheManager manager;
  private EhcacheRestartability restartability;
  private RestartableSoftLockManager locks;

  /**
   * Soft locks that carry nothing but their key, which the lock test reads back through
   * findSoftLockById to see that a replayed lock was rebuilt for the right key.
   */
  private static final SoftLockFactory LOCK_FACTORY = new SoftLockFactory() {
    @Override
    public SoftLock newSoftLock(SoftLockManager softLockManager, final Object key) {
      return new SoftLock() {
        @Override
        public Object getKey() {
          return key;
        }
      };
    }
  };

  /**
   * Every call opens a new manager over the same folder root, so a later call sees what earlier
   * runs wrote; bootstrapped is asserted before the factory is handed out.
   */
  private RestartableTransactionIDFactory start() {
    manager = new CacheManager(WithoutFeaturesManager.configuration().diskStorePath(folder.getRoot().getPath()));
    restartability = new EhcacheRestartability(manager);
    locks = new RestartableSoftLockManager("c", LOCK_FACTORY, restartability);
    restartability.startup();
    assertTrue(restartability.bootstrapped());
    return restartability.getTransactionIDFactory();
  }

  /**
   * Shuts down both objects made by start; each test calls it before the next start on the same
   * folder.
   */
  private void stop() {
    manager.shutdown();
    restartability.shutdown();
  }

  @Test
  public void idsComeBackExpiredWithTheirDecisions() {
    RestartableTransactionIDFactory factory = start();
    assertTrue(factory.isPersistent());
    TransactionID committed = factory.createTransactionID();
    TransactionID rolledBack = factory.createTransactionID();
    TransactionID inDoubt = factory.createTransactionID();
    // The three ids must differ, or the expected map built after the restart would hold fewer than
    // three entries.
    assertEquals(3, new HashSet<TransactionID>(Arrays.asList(committed, rolledBack, inDoubt)).size());
    factory.markForCommit(committed);
    factory.markForRollback(rolledBack);
    stop();

    factory = start();
    Map<TransactionID, Decision> expected = new HashMap<TransactionID, Decision>();
    expected.put(committed, Decision.COMMIT);
    expected.put(rolledBack, Decision.ROLLBACK);
    expected.put(inDoubt, Decision.IN_DOUBT);
    // Each id comes back with the last decision taken on it: committed gives COMMIT, rolledBack
    // gives ROLLBACK, and inDoubt, never marked, gives IN_DOUBT; copying into a HashMap compares
    // contents whatever map type is returned.
    assertEquals(expected, new HashMap<TransactionID, Decision>(factory.getTransactionStates()));
    for (TransactionID id : factory.getTransactionStates().keySet()) {
      assertTrue(factory.isExpired(id));
    }
    // Every recovered id counts as expired, but one created in the current run does not.
    assertFalse(factory.isExpired(factory.createTransactionID()));
    stop();
  }

  /**
   * A recovered id, local or XA, is written again under the key it was first written under: a decision taken on it or
   * its clearing after the restart is what the next restart finds.
   */
  @Test
  public void decisionsOnRecoveredIdsReplayAsLastTaken() {
    RestartableTransactionIDFactory factory = start();
    TransactionID decided = factory.createTransactionID();
    factory.createTransactionID();
    // An XA id built from TestXid and a cache named "c" that no manager holds; like the undecided
    // local id, it is cleared after the restart.
    factory.createXidTransactionID(new TestXid(), new Cache(new CacheConfiguration().name("c")));
    stop();

    factory = start();
    // Of the three recovered ids only decided is committed; the other two are cleared, so the
    // third run must find just decided with COMMIT.
    for (TransactionID recovered : factory.getTransactionStates().keySet()) {
      if (recovered.equals(decided)) {
        factory.markForCommit(recovered);
      } else {
        factory.clear(recovered);
      }
    }
    stop();
    // start() is called inline here, so the states checked are those of the third run.
    assertEquals(Collections.singletonMap(decided, Decision.COMMIT), new HashMap<TransactionID, Decision>(start().getTransactionStates()));
    stop();
  }

  @Test
  public void softLocksAndTheNewKeySetComeBackAfterARestart() {
    TransactionID transaction = start().createTransactionID();
    // A null old element makes "a" a new key; "b" has an old element, so only newKey may appear
    // among the new-key locks.
    SoftLockID newKey = locks.createSoftLockID(transaction, "a", new Element("a", 1), null);
    SoftLockID oldKey = locks.createSoftLockID(transaction, "b", new Element("b", 2), new Element("b", 0));
    stop();

    start();
    assertEquals(new HashSet<SoftLockID>(Arrays.asList(newKey, oldKey)), locks.getAllLocks().keySet());
    assertEquals("a", locks.findSoftLockById(newKey).getKey());
    assertEquals(Collections.singleton(newKey), locks.getNewKeyLocks().keySet());
    // Clearing the new-key lock in the second run is what the third run must see: only oldKey
    // remains and the new-key set is empty.
    locks.clearSoftLock(locks.findSoftLockById(newKey));
    stop();

    start();
    assertEquals(Collections.singleton(oldKey), locks.getAllLocks().keySet());
    assertTrue(locks.getNewKeyLocks().isEmpty());
    stop();
  }

  /**
   * A fixed format id and one-byte transaction and branch ids, enough to build one XA transaction
   * id.
   */
  private static final class TestXid implements Xid {
    @Override
    public int getFormatId() {
      return 1;
    }

    @Override
    public byte[] getGlobalTransactionId() {
      return new byte[] {1};
    }

    @Override
    public byte[] getBranchQualifier() {
      return new byte[] {2};
    }
  }
}
