/*
 * Drives the restart store through RestartableStringMap. open creates an object manager and a
 * store on the temporary folder, registers one map per name and then starts the store, which
 * replays the log into those maps. One test checks that puts, removes and clears replay to the
 * final contents with the original LSN. The other checks that after a torn write only complete
 * committed transactions come back and the log is cut back.
 */
package net.sf.ehcache.store.restartability;

import static org.junit.Assert.assertEquals;

import com.symelia.frs.RestartStore;
import com.symelia.frs.RestartStoreFactory;
import com.symelia.frs.object.RegisterableObjectManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The restart log as the metadata maps use it: a store per directory, maps registered before
 * startup, a later store on the same directory replaying them.
 */
public class RestartLogTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The store from the latest open; tests either shut it down or abandon it.
   */
  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store;

  private Map<String, RestartableStringMap> open(String... names) throws Exception {
    RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> objectManager = new RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer>();
    // Each open makes a new object manager and store over the same folder, so a later open replays
    // what earlier ones logged.
    store = RestartStoreFactory.createStore(objectManager, folder.getRoot(), new Properties());
    Map<String, RestartableStringMap> maps = new HashMap<String, RestartableStringMap>();
    for (String name : names) {
      // The map's id is the UTF-8 bytes of its name, so the same name on a later open matches its
      // earlier records.
      RestartableStringMap map = new RestartableStringMap(ByteBuffer.wrap(name.getBytes("UTF-8")), store);
      objectManager.registerObject(map);
      maps.put(name, map);
    }
    // startup returns a future; waiting on it ensures replay has finished before the maps are
    // read.
    store.startup().get();
    return maps;
  }

  /**
   * Pairs the arguments as key then value: map("k1", "v3") gives {k1=v3}.
   */
  private static Map<String, String> map(String... keysAndValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Test
  public void putsRemovesAndDeletesAreReplayedWithTheirLsns() throws Exception {
    Map<String, RestartableStringMap> maps = open("a", "b");
    RestartableStringMap a = maps.get("a");
    a.put("k1", "v1");
    a.put("k2", "v2");
    a.put("k1", "v3");
    a.remove("k2");
    maps.get("b").put("x", "1");
    maps.get("b").clear();
    maps.get("b").put("y", "2");
    ByteBuffer k1 = a.encodeKey("k1");
    // The LSN of k1's latest write; after k2's removal k1 is the only live key, so the stripe
    // holds one entry.
    Long lsn = a.getObjectManagerStripe().getLsn(k1);
    assertEquals(1, a.getObjectManagerStripe().size());
    store.shutdown();

    maps = open("a", "b");
    // Replay gives the final state: a keeps k1's last value and k2 stays removed, while b's clear
    // drops x before y is added.
    assertEquals(map("k1", "v3"), new HashMap<String, String>(maps.get("a")));
    assertEquals(map("y", "2"), new HashMap<String, String>(maps.get("b")));
    // After replay k1 still has the LSN of its recorded write rather than a new one.
    assertEquals(lsn, maps.get("a").getObjectManagerStripe().getLsn(k1));
    assertEquals(1, maps.get("a").getObjectManagerStripe().size());
  }

  @Test
  public void onlyWholeCommittedTransactionsSurviveACrash() throws Exception {
    RestartableStringMap a = open("a").get("a");
    ByteBuffer id = a.getId();
    a.put("k", "v");
    // This transaction is never committed, so its put must not come back.
    store.beginTransaction(true).put(id, a.encodeKey("open"), a.encodeValue("never committed"));
    // At this point the folder holds a single log file; its length is noted before the committed
    // transaction is appended.
    File log = folder.getRoot().listFiles()[0];
    long length = log.length();
    store.beginTransaction(true).put(id, a.encodeKey("t1"), a.encodeValue("x")).put(id, a.encodeKey("t2"), a.encodeValue("y")).commit();
    // the first store is abandoned without shutdown, the last frame torn as by a crash mid-write
    RandomAccessFile file = new RandomAccessFile(log, "rw");
    // Cutting 3 bytes tears the last frame, which belongs to the t1/t2 commit, so recovery must
    // drop that whole transaction.
    file.setLength(log.length() - 3);
    file.close();
    RestartableStringMap recovered = open("a").get("a");
    assertEquals(map("k", "v"), new HashMap<String, String>(recovered));
    // Recovery truncates the log back to its length before the torn transaction.
    assertEquals(length, log.length());

    recovered.put("k2", "v2");
    store.shutdown();
    // A put made after recovery is logged and replayed normally next to the recovered entry.
    assertEquals(map("k", "v", "k2", "v2"), new HashMap<String, String>(open("a").get("a")));
  }
}
