/*
 * Unit tests for a single clock-evicting off-heap segment whose data pages hold only a few
 * kilobytes, so 200-byte values fill it within a few dozen puts. Each test builds its segment
 * through segment(), whose eviction listener appends each evicted key to the evicted list. The
 * tests then check that pinned mappings are not chosen for eviction, that a read gives a mapping a
 * second chance, and that a value that cannot be placed raises OversizeMappingException instead of
 * pinned data being evicted.
 */
package com.symelia.offheapstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.eviction.EvictionListeningReadWriteLockedOffHeapClockCache;
import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.PointerSize;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ClockEvictionTest {

  /**
   * Keys in eviction order, filled by the listener; JUnit makes a new instance per test method, so
   * each test starts with this list empty.
   */
  private final List<Object> evicted = new ArrayList<Object>();

  /**
   * Builds a segment with a 64 KiB page source for its tables and a data page source of dataBytes,
   * so dataBytes bounds how much key and value data fits before puts start evicting.
   */
  private AbstractOffHeapClockCache<Serializable, Serializable> segment(int dataBytes) {
    PageSource tables = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), 64 * 1024, 64 * 1024, 1024);
    PageSource data = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), dataBytes, dataBytes, 1024);
    SerializablePortability portability = new SerializablePortability(getClass().getClassLoader());
    return new EvictionListeningReadWriteLockedOffHeapClockCache<Serializable, Serializable>(new EvictionListener<Serializable, Serializable>() {
      @Override
      public void evicting(Callable<Map.Entry<Serializable, Serializable>> callable) {
        try {
          // Calling the callable is what yields the evicted entry; a failure there becomes an
          // AssertionError so the test fails instead of losing the key.
          evicted.add(callable.call().getKey());
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    }, tables, new OffHeapBufferStorageEngine<Serializable, Serializable>(PointerSize.INT, data, 1024, portability, portability), 16);
  }

  @Test
  public void fullSegmentEvictsUnpinnedMappingsOnlyAndTellsTheListener() {
    AbstractOffHeapClockCache<Serializable, Serializable> segment = segment(8 * 1024);
    for (int i = 0; i < 5; i++) {
      segment.putPinned(i, new byte[200]);
    }
    for (int i = 5; i < 200; i++) {
      segment.put(i, new byte[200]);
    }

    assertFalse(evicted.isEmpty());
    // Every key 0..199 is put once, so each one is either still mapped or recorded as evicted; a
    // double-counted or silently dropped mapping breaks the sum.
    assertEquals(200, segment.size() + evicted.size());
    for (Object key : evicted) {
      assertFalse(segment.containsKey(key));
      assertTrue((Integer) key >= 5);
    }
    for (int i = 0; i < 5; i++) {
      assertTrue(segment.isPinned(i));
      assertEquals(200, ((byte[]) segment.get(i)).length);
    }

    // Unpinning key 0 makes it a candidate again, and the next 200 puts push it out while key 1,
    // still pinned, stays.
    segment.setPinning(0, false);
    for (int i = 200; i < 400; i++) {
      segment.put(i, new byte[200]);
    }
    assertTrue(evicted.contains(0));
    assertTrue(segment.isPinned(1));
  }

  @Test
  public void recentlyReadMappingGetsASecondChance() {
    AbstractOffHeapClockCache<Serializable, Serializable> segment = segment(8 * 1024);
    int i = 0;
    // Key 0 is read before every put, so when the first eviction happens it has been touched
    // recently; the loop stops at that first eviction, and key 0 must have survived it.
    while (evicted.isEmpty()) {
      segment.get(0);
      segment.put(i++, new byte[200]);
    }
    assertTrue(segment.containsKey(0));
  }

  @Test
  public void mappingThatCannotFitThrowsOversizeMappingException() {
    AbstractOffHeapClockCache<Serializable, Serializable> segment = segment(8 * 1024);
    try {
      // 16 KiB cannot fit in 8 KiB of data pages, so the put fails and leaves no mapping behind.
      segment.put("big", new byte[16 * 1024]);
      fail();
    } catch (OversizeMappingException e) {
      assertNull(segment.get("big"));
    }

    int i = 0;
    try {
      while (i < 1000) {
        // i is incremented before each put, so when a put fails i already counts it: a failure on
        // the 38th put leaves i at 38 and 37 stored mappings.
        segment.putPinned(i++, new byte[200]);
      }
      fail("pinned mappings were evicted");
    } catch (OversizeMappingException e) {
      assertEquals(i - 1, segment.size());
      // Every mapping present was pinned, so the segment refused the put rather than evicting.
      assertTrue(evicted.isEmpty());
    }
  }
}
