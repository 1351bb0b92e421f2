package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.concurrent.AbstractConcurrentOffHeapCache;
import com.symelia.offheapstore.util.Factory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A concurrent map of persistent segments. {@link #persist} writes the segment count and then each segment's state; a
 * map built with {@link #readSegmentCount} segments from that output takes the state back with {@link #bootstrap}.
 */
public abstract class AbstractPersistentConcurrentOffHeapMap<K, V> extends AbstractConcurrentOffHeapCache<K, V> implements Persistent {

  /**
   * @param segmentFactory makes {@link Persistent} segments
   */
  protected AbstractPersistentConcurrentOffHeapMap(Factory<? extends Segment<K, V>> segmentFactory, int concurrency) {
    super(segmentFactory, concurrency);
  }

  /**
   * Reads the segment count that {@link #persist} wrote first.
   */
  public static int readSegmentCount(ObjectInput input) throws IOException {
    return input.readInt();
  }

  @Override
  public void flush() throws IOException {
    for (Segment<K, V> s : segments) {
      ((Persistent) s).flush();
    }
  }

  /**
   * Flushes every segment, then closes them.
   */
  @Override
  public void close() throws IOException {
    // Every segment is flushed before the first one is closed.
    flush();
    for (Segment<K, V> s : segments) {
      ((Persistent) s).close();
    }
  }

  @Override
  public void persist(ObjectOutput output) throws IOException {
    // The count goes first so that readSegmentCount can size a new map before its bootstrap.
    output.writeInt(segments.length);
    for (Segment<K, V> s : segments) {
      ((Persistent) s).persist(output);
    }
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    // The count has already been read by readSegmentCount. Each segment reads its state in the
    // order persist wrote it.
    for (Segment<K, V> s : segments) {
      ((Persistent) s).bootstrap(input);
    }
  }
}
