/*
 * Checks that puts and removes are logged to a restart store so that, after the store is shut down
 * and open() is called again on the same folder, the replay rebuilds the same mappings and the
 * stripe reports the same sequence numbers. Each open() creates a new object manager, store, map
 * and stripe and replaces the fields, so the previous store is shut down first.
 */
package com.symelia.offheapstore.storage.restartable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symelia.frs.RestartStore;
import com.symelia.frs.RestartStoreFactory;
import com.symelia.frs.object.RegisterableObjectManager;
import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;
import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.PointerSize;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An off-heap map on restartable storage engines, its stripe registered with the restart log as the restartable
 * off-heap store does it.
 */
public class RestartableStorageEngineTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Identifier shared by the restartable engine factory and the stripe, linking the log's records
   * to this map.
   */
  private final ByteBuffer id = ByteBuffer.wrap(new byte[] {1});
  /**
   * Reassigned by each open(); the test shuts the current store down before opening again.
   */
  private RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store;
  private OffHeapObjectManagerStripe<ByteBuffer> stripe;

  private ConcurrentOffHeapClockCache<Serializable, Serializable> open() throws Exception {
    RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer> objectManager = new RegisterableObjectManager<ByteBuffer, ByteBuffer, ByteBuffer>();
    store = RestartStoreFactory.createStore(objectManager, folder.getRoot(), new Properties());
    PageSource source = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), 1024 * 1024, 1024 * 1024, 1024);
    SerializablePortability portability = new SerializablePortability(getClass().getClassLoader());
    // Values are stored as LinkedNode wrappers, encoded by LinkedNodePortability around the plain
    // serializer, beneath the restartable engine.
    ConcurrentOffHeapClockCache<Serializable, Serializable> map = new ConcurrentOffHeapClockCache<Serializable, Serializable>(source,
        RestartableStorageEngine.createFactory(id, store, OffHeapBufferStorageEngine.<Serializable, LinkedNode<Serializable>>createFactory(PointerSize.INT,
            source, 1024, portability, new LinkedNodePortability<Serializable>(portability), false, true), true),
        new EvictionListener<Serializable, Serializable>() {
          @Override
          public void evicting(Callable<Map.Entry<Serializable, Serializable>> callable) {
          }
        });
    // The stripe is registered before startup() so the replay run at startup has it to deliver
    // records to; get() waits for the start to finish, so the returned map already holds recovered
    // mappings.
    stripe = new OffHeapObjectManagerStripe<ByteBuffer>(id, map);
    objectManager.registerObject(stripe);
    store.startup().get();
    return map;
  }

  private ByteBuffer frsKey(Serializable key) {
    // Builds the key form the stripe is queried by: the serialized key together with its hash
    // code.
    return RestartableStorageEngine.encodeKey(new SerializablePortability(null).encode(key), key.hashCode());
  }

  @Test
  public void liveMappingsAndTheirLsnsAreReplayedIntoTheMap() throws Exception {
    ConcurrentOffHeapClockCache<Serializable, Serializable> map = open();
    Map<Serializable, Serializable> expected = new HashMap<Serializable, Serializable>();
    for (int i = 0; i < 100; i++) {
      map.put(i, "value " + i);
      expected.put(i, "value " + i);
    }
    // Removes 0, 3, ..., 99, 34 keys, leaving 66 mappings, which the stripe must track exactly.
    for (int i = 0; i < 100; i += 3) {
      map.remove(i);
      expected.remove(i);
    }
    map.put(1, "updated");
    expected.put(1, "updated");
    Long lowest = stripe.getLowestLsn();
    Long lsnOfOne = stripe.getLsn(frsKey(1));
    // Key 1 was written again after all other puts, so its sequence number is higher than that of
    // key 2, which was put once.
    assertTrue(lsnOfOne > stripe.getLsn(frsKey(2)));
    assertEquals(expected.size(), stripe.size());
    store.shutdown();

    map = open();
    // Only the replay fills the new map, so equality with expected shows the removes and the
    // update were replayed too.
    assertEquals(expected, new HashMap<Serializable, Serializable>(map));
    assertEquals(lowest, stripe.getLowestLsn());
    assertEquals(lsnOfOne, stripe.getLsn(frsKey(1)));
    assertEquals(expected.size(), stripe.size());
    // The clear must itself be logged, so the next open() comes back empty.
    map.clear();
    store.shutdown();

    assertTrue(open().isEmpty());
  }
}
