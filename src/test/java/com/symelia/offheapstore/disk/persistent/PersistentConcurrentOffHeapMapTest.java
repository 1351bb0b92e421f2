/*
 * Tests of a persistent segmented off-heap map whose segments keep their data in a memory-mapped
 * file through file-backed storage engines. map() builds the map with an executor that queues the
 * engines' writes in heldWrites instead of running them, so each test decides when those writes
 * happen by calling runHeldWrites(). The restart test fills and edits a map, flushes it, persists
 * its index to a separate file, then rebuilds a map on the same data file from that index and
 * checks contents and recovery callbacks; the other checks eviction in a data file too small for
 * its puts.
 */
package com.symelia.offheapstore.disk.persistent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.storage.FileBackedStorageEngine;
import com.symelia.offheapstore.disk.storage.portability.PersistentSerializablePortability;
import com.symelia.offheapstore.storage.listener.RecoveryStorageEngineListener;
import com.symelia.offheapstore.util.Factory;
import com.symelia.offheapstore.util.MemoryUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentConcurrentOffHeapMapTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes handed to the engines' executor, held until runHeldWrites() runs them on the test
   * thread in the order they were queued.
   */
  private final List<Runnable> heldWrites = new ArrayList<Runnable>();
  /**
   * Addresses reported by the recovery listener, one entry per mapping recovered during bootstrap.
   */
  private final List<Object> recovered = new ArrayList<Object>();

  /**
   * fresh is true for a new data file and false when the map is about to be bootstrapped from a
   * persisted index; the same flag reaches both the engine factory and each segment.
   */
  private AbstractPersistentConcurrentOffHeapMap<Serializable, Serializable> map(final MappedPageSource source, int segments, final boolean fresh) {
    PersistentSerializablePortability portability = new PersistentSerializablePortability(getClass().getClassLoader());
    final Factory<FileBackedStorageEngine<Serializable, Serializable>> engines = FileBackedStorageEngine.createFactory(source, 1024, MemoryUnit.BYTES,
        portability, portability, new Executor() {
          @Override
          public void execute(Runnable write) {
            heldWrites.add(write);
          }
        }, fresh);
    return new AbstractPersistentConcurrentOffHeapMap<Serializable, Serializable>(new Factory<Segment<Serializable, Serializable>>() {
      @Override
      public Segment<Serializable, Serializable> newInstance() {
        FileBackedStorageEngine<Serializable, Serializable> engine = engines.newInstance();
        engine.registerListener(new RecoveryStorageEngineListener<Serializable, Serializable>() {
          @Override
          public void recovered(Callable<? extends Serializable> key, Callable<? extends Serializable> value, ByteBuffer k, ByteBuffer v, int metadata,
              int hash, long address) {
            recovered.add(address);
          }
        });
        // Each segment made by the factory gets its own engine and recovery listener, all on the
        // one mapped source.
        return new PersistentReadWriteLockedOffHeapClockCache<Serializable, Serializable>(source, engine, 16, fresh);
      }
    }, segments) {
    };
  }

  private void runHeldWrites() {
    for (Runnable write : heldWrites) {
      write.run();
    }
    heldWrites.clear();
  }

  @Test
  public void mapBootstrappedFromTheIndexOnTheSameFileGetsItsEntriesBack() throws Exception {
    File data = folder.newFile("cache.data");
    File index = folder.newFile("cache.index");
    AbstractPersistentConcurrentOffHeapMap<Serializable, Serializable> map = map(new MappedPageSource(data), 4, true);
    for (int i = 0; i < 300; i++) {
      map.put(i, "value-" + i);
    }
    // Read while the writes of the 300 puts are still queued in heldWrites.
    assertEquals("value-7", map.get(7));
    runHeldWrites();
    // Removes keys 0, 3, ..., 297, 100 in all, leaving 200; key 1 is not among them, so replacing
    // its value keeps the count at 200.
    for (int i = 0; i < 300; i += 3) {
      map.remove(i);
    }
    map.put(1, "changed");
    // The map is flushed, its index persisted to its own file, and the map closed; writes queued
    // by these steps are run last.
    map.flush();
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(index));
    map.persist(out);
    out.close();
    map.close();
    runHeldWrites();

    ObjectInputStream in = new ObjectInputStream(new FileInputStream(index));
    // The segment count is read from the stream first, so the new map has as many segments as the
    // old one before bootstrap() reads the rest of the index.
    map = map(new MappedPageSource(data, false), AbstractPersistentConcurrentOffHeapMap.readSegmentCount(in), false);
    map.bootstrap(in);
    in.close();
    assertEquals(200, map.size());
    // One recovery callback per surviving mapping, so 200.
    assertEquals(200, recovered.size());
    for (int i = 300; i < 600; i++) {
      map.put(i, "value-" + i);
    }
    runHeldWrites();
    for (int i = 0; i < 600; i++) {
      // Key 1 was replaced, keys below 300 divisible by 3 were removed, and every other key,
      // including the 300 put after the restart, holds its original value.
      assertEquals(i == 1 ? "changed" : i < 300 && i % 3 == 0 ? null : "value-" + i, map.get(i));
    }
    map.close();
  }

  @Test
  public void fullDataFileEvictsToMakeRoom() throws Exception {
    // A single segment on a data file of 32 KiB cannot hold 200 values of 500 bytes, about 100 KB,
    // so puts must evict.
    AbstractPersistentConcurrentOffHeapMap<Serializable, Serializable> map = map(new MappedPageSource(folder.newFile(), true, 32 * 1024), 1, true);
    for (int i = 0; i < 200; i++) {
      map.put(i, new byte[500]);
    }
    // The bounds only require that eviction happened and that a fair share of entries remained.
    assertTrue(map.size() > 10 && map.size() < 60);
    // The most recent put must survive the evictions it caused.
    assertArrayEquals(new byte[500], (byte[]) map.get(199));
    for (Map.Entry<Serializable, Serializable> e : map.entrySet()) {
      assertEquals(500, ((byte[]) e.getValue()).length);
    }
    map.close();
  }
}
