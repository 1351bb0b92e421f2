/*
 * Tests that SerializablePortability turns objects into buffers and back into equal objects, and
 * that an off-heap clock cache built on it stores and finds keys by equality. Point is a small
 * value type whose hash is its x coordinate, so lookups with newly built, equal keys show that
 * matching is by equals rather than identity.
 */
package com.symelia.offheapstore.storage.portability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;
import com.symelia.offheapstore.eviction.EvictionListener;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.PointerSize;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SerializablePortabilityTest {

  /**
   * equals compares x and label while hashCode uses x alone, which stays consistent because equal
   * points share the same x.
   */
  static final class Point implements Serializable {
    private static final long serialVersionUID = 1L;
    final int x;
    final String label;

    Point(int x, String label) {
      this.x = x;
      this.label = label;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Point && ((Point) o).x == x && ((Point) o).label.equals(label);
    }

    @Override
    public int hashCode() {
      return x;
    }
  }

  @Test
  public void encodedObjectsDecodeEqual() {
    SerializablePortability portability = new SerializablePortability(getClass().getClassLoader());
    Point point = new Point(7, "seven");
    ByteBuffer encoded = portability.encode(point);

    // equals gets a duplicate, which has its own position, so whatever it reads leaves encoded
    // positioned for the decode that follows.
    assertTrue(portability.equals(point, encoded.duplicate()));
    assertEquals(point, portability.decode(encoded));
    // An array of Points is encoded and decoded as one object, and its elements are compared
    // through lists.
    assertEquals(Arrays.asList(new Point[] {point}), Arrays.asList((Point[]) portability.decode(portability.encode(new Point[] {point}))));
  }

  @Test
  public void mappingsComeBackEqualFromOffHeapPages() {
    PageSource source = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), 1024 * 1024, 256 * 1024, 1024);
    SerializablePortability portability = new SerializablePortability(getClass().getClassLoader());
    ConcurrentOffHeapClockCache<Serializable, Serializable> map = new ConcurrentOffHeapClockCache<Serializable, Serializable>(source,
        OffHeapBufferStorageEngine.<Serializable, Serializable>createFactory(PointerSize.INT, source, 512, portability, portability, false, true),
        new EvictionListener<Serializable, Serializable>() {
          @Override
          public void evicting(Callable<Map.Entry<Serializable, Serializable>> callable) {
            // Any eviction fails the test, showing the 1 MiB source holds everything put.
            throw new AssertionError("nothing should be evicted");
          }
        });
    byte[] large = new byte[5000];
    Arrays.fill(large, (byte) 3);

    for (int i = 0; i < 100; i++) {
      map.put(new Point(i, "p" + i), "value " + i);
    }
    map.put("large", large);
    // Replaces the value of an existing key, so the size stays at 100 points plus "large", 101.
    map.put(new Point(1, "p1"), "updated");

    assertEquals(101, map.size());
    assertEquals("value 42", map.get(new Point(42, "p42")));
    assertEquals("updated", map.get(new Point(1, "p1")));
    assertArrayEquals(large, (byte[]) map.get("large"));
    assertTrue(map.keySet().contains(new Point(99, "p99")));
    // Occupied memory includes the 5000-byte value, so it must exceed that length.
    assertTrue(map.getOccupiedMemory() > large.length);
  }
}
