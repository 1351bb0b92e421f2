/*
 * Tests of a segmented off-heap clock cache built by map(), with one page source feeding both its
 * tables and its storage engines and evictions ignored. One test holds a segment's write lock on
 * the test thread and checks that a put to that segment waits on another thread, while a key
 * hashed to a different segment is served at once. The other shares one page source between two
 * caches to show that shrink() on the full one frees pages the other can then use.
 */
package com.symelia.offheapstore.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.PointerSize;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

import org.junit.Test;

public class ConcurrentOffHeapClockCacheTest {

  /**
   * The source is passed both as the cache's own page source and to the storage engine factory, so
   * tables and stored data draw from one pool.
   */
  private static ConcurrentOffHeapClockCache<Serializable, Serializable> map(PageSource source) {
    SerializablePortability portability = new SerializablePortability(ConcurrentOffHeapClockCacheTest.class.getClassLoader());
    return new ConcurrentOffHeapClockCache<Serializable, Serializable>(source,
        OffHeapBufferStorageEngine.<Serializable, Serializable>createFactory(PointerSize.INT, source, 1024, portability, portability, false, true),
        new EvictionListener<Serializable, Serializable>() {
          @Override
          public void evicting(Callable<Map.Entry<Serializable, Serializable>> callable) {
          }
        });
  }

  @Test
  public void segmentLockGuardsTheKeysOfItsSegmentOnly() throws Exception {
    final ConcurrentOffHeapClockCache<Serializable, Serializable> map = map(new UpfrontAllocatingPageSource(new OffHeapBufferSource(), 512 * 1024, 512 * 1024, 1024));
    int other = 1;
    // Probes keys upward from 1 until one maps to a different segment index than key 0, giving a
    // key whose lock is independent of the locked segment.
    while (map.getIndexFor(other) == map.getIndexFor(0)) {
      other++;
    }
    final int otherKey = other;
    Segment<Serializable, Serializable> segment = map.segmentFor(0);
    assertNotSame(segment, map.segmentFor(otherKey));

    ExecutorService executor = Executors.newSingleThreadExecutor();
    Lock lock = segment.getLock().writeLock();
    // While this write lock is held, any other thread's operation on key 0's segment has to wait.
    lock.lock();
    try {
      Future<?> blocked = executor.submit(new Runnable() {
        @Override
        public void run() {
          map.put(0, "zero");
        }
      });
      try {
        // The 200 ms wait is expected to time out because the worker's put is parked on the held
        // lock.
        blocked.get(200, TimeUnit.MILLISECONDS);
        fail("put ran while the segment's write lock was held");
      } catch (TimeoutException expected) {
        // still waiting for the segment
      }
      // Runs on the test thread and touches only the other segment, so it must complete without
      // waiting.
      map.put(otherKey, "other");
      assertEquals("other", map.get(otherKey));
      assertFalse(blocked.isDone());
      lock.unlock();
      // Releasing the lock lets the queued put finish; the five-second bound fails the test rather
      // than hanging if it does not.
      blocked.get(5, TimeUnit.SECONDS);
    } finally {
      if (lock.tryLock()) {
        lock.unlock();
      }
      executor.shutdownNow();
    }
    assertEquals("zero", map.get(0));
  }

  @Test
  public void shrinkGivesMemoryBackToASharedSource() {
    PageSource shared = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), 128 * 1024, 128 * 1024, 1024);
    ConcurrentOffHeapClockCache<Serializable, Serializable> full = map(shared);
    ConcurrentOffHeapClockCache<Serializable, Serializable> starved = map(shared);
    // 2000 string mappings exhaust the shared 128 KiB source, leaving starved unable to get pages
    // for even one 1000-byte value.
    for (int i = 0; i < 2000; i++) {
      full.put(i, "value " + i);
    }
    try {
      starved.put("key", new byte[1000]);
      fail();
    } catch (OversizeMappingException expected) {
      // the shared source is exhausted
    }

    long allocated = full.getAllocatedMemory();
    // shrink() must report true and allocated memory must drop, which is what hands pages back to
    // the shared source for starved's put.
    assertTrue(full.shrink());
    assertTrue(full.getAllocatedMemory() < allocated);
    starved.put("key", new byte[1000]);

    // Keys evicted while shrinking are simply absent; every key still present must map to its
    // original value.
    for (Serializable key : full.keySet()) {
      assertEquals("value " + key, full.get(key));
    }
  }
}
