package com.symelia.offheapstore.storage.restartable;

import com.symelia.frs.object.AbstractObjectManagerStripe;
import com.symelia.frs.object.ObjectManagerSegment;
import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RestartableObject;
import com.symelia.offheapstore.AbstractOffHeapClockCache;
import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.concurrent.AbstractConcurrentOffHeapCache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The restart log's view of an off-heap map whose segments store through {@link RestartableStorageEngine}s: each
 * segment's engine is an object-manager segment, and a key goes to the engine of the map segment its raw hash picks.
 * A replayed record is put into the map; whatever the map's put throws comes out as it is.
 */
public class OffHeapObjectManagerStripe<I> extends AbstractObjectManagerStripe<I, ByteBuffer, ByteBuffer> implements RestartableObject<I, ByteBuffer, ByteBuffer> {

  private final I identifier;
  private final AbstractConcurrentOffHeapCache<?, ?> map;

  public OffHeapObjectManagerStripe(I identifier, AbstractConcurrentOffHeapCache<?, ?> map) {
    this.identifier = identifier;
    this.map = map;
  }

  @Override
  public I getId() {
    return identifier;
  }

  @Override
  public ObjectManagerStripe<I, ByteBuffer, ByteBuffer> getObjectManagerStripe() {
    return this;
  }

  @Override
  public Collection<ObjectManagerSegment<I, ByteBuffer, ByteBuffer>> getSegments() {
    // A fresh list in the map's segment order on each call, one engine per segment.
    List<ObjectManagerSegment<I, ByteBuffer, ByteBuffer>> engines = new ArrayList<ObjectManagerSegment<I, ByteBuffer, ByteBuffer>>();
    for (Segment<?, ?> segment : map.getSegments()) {
      engines.add(engineOf(segment));
    }
    return engines;
  }

  @Override
  protected ObjectManagerSegment<I, ByteBuffer, ByteBuffer> getSegmentFor(int hash, ByteBuffer frsKey) {
    // Uses the same raw hash the map used to pick the segment, so a record reaches the engine that
    // wrote it.
    return engineOf(map.getSegmentForHash(hash));
  }

  /**
   * @return the key's raw hash code
   */
  @Override
  protected int extractHashCode(ByteBuffer frsKey) {
    return RestartableStorageEngine.extractHashcode(frsKey);
  }

  /**
   * Nothing to do: each engine deleted the identifier's records when the map was cleared.
   */
  @Override
  public void delete() {
  }

  @SuppressWarnings("unchecked")
  private ObjectManagerSegment<I, ByteBuffer, ByteBuffer> engineOf(Segment<?, ?> segment) {
    // Every segment must be an AbstractOffHeapClockCache whose storage engine is an object-manager
    // segment. Anything else fails here with ClassCastException.
    return (ObjectManagerSegment<I, ByteBuffer, ByteBuffer>) ((AbstractOffHeapClockCache<?, ?>) segment).getStorageEngine();
  }
}
