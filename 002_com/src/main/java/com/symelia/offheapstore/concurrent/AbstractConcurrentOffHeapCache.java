/*
 * Spreads one map over a fixed power-of-two array of segments. Each key's hashCode is mixed by
 * indexFor, whose top bits pick the segment that every single-key operation is delegated to. Size
 * and memory figures are sums taken segment by segment. Shrinking walks the segments in index
 * order, holding each one's write lock in turn. The key and entry views chain the per-segment
 * iterators in the same order.
 */
package com.symelia.offheapstore.concurrent;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.util.Factory;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;

/**
 * A concurrent map made of segments: each key goes to the segment picked by its spread hash, which locks on its own.
 */
public abstract class AbstractConcurrentOffHeapCache<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

  /**
   * Caps the count at 65536 segments, so segmentBits is at most 16.
   */
  private static final int MAX_SEGMENTS = 1 << 16;

  protected final Segment<K, V>[] segments;
  private final int segmentBits;

  /**
   * @param segmentFactory makes each segment
   * @param concurrency number of segments, rounded up to a power of two
   */
  @SuppressWarnings("unchecked")
  protected AbstractConcurrentOffHeapCache(Factory<? extends Segment<K, V>> segmentFactory, int concurrency) {
    // Rounds up to a power of two: concurrency 10 gives highestOneBit(9) = 8, shifted to 16.
    // Concurrency 16 gives highestOneBit(15) = 8, also 16. Concurrency 0 or 1 gives 1.
    int count = Math.min(MAX_SEGMENTS, concurrency <= 1 ? 1 : Integer.highestOneBit(concurrency - 1) << 1);
    // For a power of two, the trailing zeros are its log2: 16 segments give 4 bits, and 1 gives 0.
    this.segmentBits = Integer.numberOfTrailingZeros(count);
    this.segments = new Segment[count];
    try {
      for (int i = 0; i < count; i++) {
        segments[i] = segmentFactory.newInstance();
      }
    } catch (RuntimeException e) {
      // Segments built before the failure are destroyed before rethrowing. Slots from the failing
      // one onward are still null and are skipped.
      for (Segment<K, V> s : segments) {
        if (s != null) {
          s.destroy();
        }
      }
      throw e;
    }
  }

  protected Segment<K, V> segmentFor(Object key) {
    return segments[getIndexFor(key)];
  }

  /**
   * @return the index of the key's segment, in {@code [0, getConcurrency())}
   */
  public int getIndexFor(Object key) {
    // Uses the same mixing as getSegmentForHash, so a key and its raw hashCode reach the same
    // segment.
    return indexFor(key.hashCode());
  }

  /**
   * @return the segments, in index order
   */
  public List<Segment<K, V>> getSegments() {
    return Collections.unmodifiableList(Arrays.asList(segments));
  }

  /**
   * @return the segment that keys of the raw hash {@code hash} go to
   */
  public Segment<K, V> getSegmentForHash(int hash) {
    return segments[indexFor(hash)];
  }

  public int getConcurrency() {
    return segments.length;
  }

  @Override
  public V get(Object key) {
    return segmentFor(key).get(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return segmentFor(key).containsKey(key);
  }

  @Override
  public V put(K key, V value) {
    return segmentFor(key).put(key, value);
  }

  public V put(K key, V value, int metadata) {
    return segmentFor(key).put(key, value, metadata);
  }

  @Override
  public V putIfAbsent(K key, V value) {
    return segmentFor(key).putIfAbsent(key, value);
  }

  @Override
  public V replace(K key, V value) {
    return segmentFor(key).replace(key, value);
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    return segmentFor(key).replace(key, oldValue, newValue);
  }

  @Override
  public V remove(Object key) {
    return segmentFor(key).remove(key);
  }

  @Override
  public boolean remove(Object key, Object value) {
    return segmentFor(key).remove(key, value);
  }

  public Integer getAndSetMetadata(K key, int mask, int values) {
    return segmentFor(key).getAndSetMetadata(key, mask, values);
  }

  @Override
  public void clear() {
    for (Segment<K, V> s : segments) {
      s.clear();
    }
  }

  @Override
  public int size() {
    // Clamps the long total to Integer.MAX_VALUE for maps larger than an int can count.
    return (int) Math.min(Integer.MAX_VALUE, getSize());
  }

  public long getSize() {
    long sum = 0;
    for (Segment<K, V> s : segments) {
      sum += s.getSize();
    }
    return sum;
  }

  public long getOccupiedMemory() {
    long sum = 0;
    for (Segment<K, V> s : segments) {
      sum += s.getOccupiedMemory();
    }
    return sum;
  }

  public long getAllocatedMemory() {
    long sum = 0;
    for (Segment<K, V> s : segments) {
      sum += s.getAllocatedMemory();
    }
    return sum;
  }

  /**
   * Shrinks every segment.
   *
   * @return {@code true} if memory was released
   */
  public boolean shrink() {
    // No index equals -1, so no segment is skipped.
    return shrinkSegments(-1);
  }

  /**
   * Shrinks every segment but the one the raw key hash {@code excludedHash} goes to.
   */
  public boolean shrinkOthers(int excludedHash) {
    return shrinkSegments(indexFor(excludedHash));
  }

  public void destroy() {
    for (Segment<K, V> s : segments) {
      s.destroy();
    }
  }

  @Override
  public Set<K> keySet() {
    return new AbstractSet<K>() {
      @Override
      public Iterator<K> iterator() {
        return new SegmentsIterator<K>() {
          @Override
          Iterator<K> iteratorOf(Segment<K, V> segment) {
            return segment.keySet().iterator();
          }
        };
      }

      @Override
      public int size() {
        return AbstractConcurrentOffHeapCache.this.size();
      }

      @Override
      public boolean contains(Object o) {
        return containsKey(o);
      }

      @Override
      public boolean remove(Object o) {
        return AbstractConcurrentOffHeapCache.this.remove(o) != null;
      }
    };
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return new AbstractSet<Entry<K, V>>() {
      @Override
      public Iterator<Entry<K, V>> iterator() {
        return new SegmentsIterator<Entry<K, V>>() {
          @Override
          Iterator<Entry<K, V>> iteratorOf(Segment<K, V> segment) {
            return segment.entrySet().iterator();
          }
        };
      }

      @Override
      public int size() {
        return AbstractConcurrentOffHeapCache.this.size();
      }
    };
  }

  private boolean shrinkSegments(int excluded) {
    boolean shrunk = false;
    for (int i = 0; i < segments.length; i++) {
      if (i == excluded) {
        continue;
      }
      // Each segment shrinks under its own write lock, which excludes other access to it. The
      // locks are taken one at a time, never together.
      Lock lock = segments[i].getLock().writeLock();
      lock.lock();
      try {
        // The |= keeps visiting every segment after one has released memory. The result is true if
        // any segment did.
        shrunk |= segments[i].shrink();
      } finally {
        lock.unlock();
      }
    }
    return shrunk;
  }

  protected int indexFor(int hash) {
    // The multiply and xor-shift mix low hash bits into high ones, and the top segmentBits bits of
    // a second product give the index. With 16 segments, the index is the top 4 bits, in 0..15.
    int h = hash * 0x85EBCA6B;
    h ^= h >>> 15;
    // Java takes shift counts mod 32, so a shift by 32 would return the whole product. Zero bits
    // is therefore special-cased to index 0.
    return segmentBits == 0 ? 0 : (h * 0xC2B2AE35) >>> (32 - segmentBits);
  }

  /**
   * Iterates over each segment in turn, from the moment it is reached.
   */
  private abstract class SegmentsIterator<T> implements Iterator<T> {

    /**
     * next is the next segment index to open, and current iterates the segment being read. last
     * keeps the iterator that produced the previous element, so remove acts on it even after
     * hasNext has moved current on.
     */
    private int next;
    private Iterator<T> current;
    private Iterator<T> last;

    abstract Iterator<T> iteratorOf(Segment<K, V> segment);

    @Override
    public boolean hasNext() {
      // Skips empty segments, replacing each exhausted iterator with the next segment's until one
      // has elements or none are left. A segment's iterator is created only when it is reached.
      while ((current == null || !current.hasNext()) && next < segments.length) {
        current = iteratorOf(segments[next++]);
      }
      return current != null && current.hasNext();
    }

    @Override
    public T next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      last = current;
      return current.next();
    }

    @Override
    public void remove() {
      last.remove();
    }
  }
}
