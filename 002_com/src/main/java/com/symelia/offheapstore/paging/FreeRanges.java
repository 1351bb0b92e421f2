package com.symelia.offheapstore.paging;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Free address ranges, allocated best fit and merged with their neighbours when released.
 */
public final class FreeRanges {

  private static final Comparator<long[]> BY_LENGTH = new Comparator<long[]>() {
    @Override
    public int compare(long[] a, long[] b) {
      // Ranges are ordered by length, then by start. Equal lengths thus stay distinct, and {size,
      // Long.MIN_VALUE} sorts before every range of that size.
      return a[0] != b[0] ? (a[0] < b[0] ? -1 : 1) : (a[1] < b[1] ? -1 : (a[1] == b[1] ? 0 : 1));
    }
  };

  /**
   * start to end (exclusive)
   */
  private final TreeMap<Long, Long> ranges = new TreeMap<Long, Long>();
  /**
   * {length, start} of each range
   */
  private final TreeSet<long[]> byLength = new TreeSet<long[]>(BY_LENGTH);

  /**
   * Takes {@code size} bytes from the smallest range that holds them below {@code limit}.
   *
   * @return the start of the taken bytes, or -1
   */
  public long allocate(long size, long limit) {
    // The smallest range first. With free [0,16) and [100,132) and size 16, the result is 0.
    for (long[] range : byLength.tailSet(new long[] {size, Long.MIN_VALUE})) {
      long start = range[1];
      // The limit bounds the end of the taken bytes, not the end of the range.
      if (start + size <= limit) {
        long end = start + range[0];
        remove(start, end);
        // What is left of the range stays free.
        if (end > start + size) {
          add(start + size, end);
        }
        return start;
      }
    }
    return -1;
  }

  /**
   * Gives back {@code [start, end)}.
   *
   * @return the merged free range holding it
   */
  public Map.Entry<Long, Long> release(long start, long end) {
    Map.Entry<Long, Long> before = ranges.lowerEntry(start);
    // Merges with the range that ends at start and the one that begins at end. With free [0,8) and
    // [16,24), releasing [8,16) gives [0,24).
    if (before != null && before.getValue() == start) {
      start = before.getKey();
      remove(start, before.getValue());
    }
    Long after = ranges.get(end);
    if (after != null) {
      remove(end, after);
      end = after;
    }
    add(start, end);
    // After merging, start is the key of the merged range.
    return ranges.floorEntry(start);
  }

  /**
   * @return the free range holding {@code address}, or null
   */
  public Map.Entry<Long, Long> containing(long address) {
    Map.Entry<Long, Long> e = ranges.floorEntry(address);
    return e != null && e.getValue() > address ? e : null;
  }

  /**
   * Drops the free bytes from {@code start} on.
   */
  void truncate(long start) {
    Map.Entry<Long, Long> e;
    // Works from the top down, cutting back a range that straddles start.
    while ((e = ranges.lastEntry()) != null && e.getValue() > start) {
      remove(e.getKey(), e.getValue());
      if (e.getKey() < start) {
        add(e.getKey(), start);
      }
    }
  }

  /**
   * Takes {@code [start, end)}, which must lie within one free range.
   *
   * @return {@code false} (taking nothing) if it does not
   */
  public boolean take(long start, long end) {
    Map.Entry<Long, Long> range = containing(start);
    if (range == null || range.getValue() < end) {
      return false;
    }
    remove(range.getKey(), range.getValue());
    if (range.getKey() < start) {
      add(range.getKey(), start);
    }
    if (end < range.getValue()) {
      add(end, range.getValue());
    }
    return true;
  }

  /**
   * @return the free ranges, start to end (exclusive), unmodifiable
   */
  public NavigableMap<Long, Long> asMap() {
    return Collections.unmodifiableNavigableMap(ranges);
  }

  public void clear() {
    ranges.clear();
    byLength.clear();
  }

  private void add(long start, long end) {
    ranges.put(start, end);
    // Both structures change together. Lookups in byLength match by comparator, so fresh arrays
    // find the stored ones.
    byLength.add(new long[] {end - start, start});
  }

  private void remove(long start, long end) {
    ranges.remove(start);
    byLength.remove(new long[] {end - start, start});
  }
}
