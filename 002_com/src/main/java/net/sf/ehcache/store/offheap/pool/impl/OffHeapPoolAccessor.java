/*
 * Adapts an off-heap participant to the PoolAccessor contract for the off-heap evictor, which
 * reads only the participant and its size through it. getSize and getParticipant are the only
 * working operations; every other method throws UnsupportedOperationException. As a result,
 * size-based pool bookkeeping such as add, replace or delete cannot run through this accessor, and
 * space is freed by asking participants to evict.
 */
package net.sf.ehcache.store.offheap.pool.impl;

import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;

public class OffHeapPoolAccessor implements PoolAccessor<OffHeapPoolParticipant> {

  /**
   * Wrapped participant; OffHeapPoolImpl.unregisterParticipant finds accessors by comparing this
   * reference by identity.
   */
  private final OffHeapPoolParticipant participant;

  public OffHeapPoolAccessor(OffHeapPoolParticipant participant) {
    this.participant = participant;
  }

  @Override
  public long add(final Object key, final Object value, final Object container, final boolean force) {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public boolean canAddWithoutEvicting(final Object key, final Object value, final Object container) {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public long delete(long size) {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public long replace(long sizeOf, final Object key, final Object oldValue, final Object newValue, final boolean force) {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public long getSize() {
    // Read live from the participant; evictionCost compares it with the pool size split per batch
    // to rank idle participants.
    return participant.getSizeInBytes();
  }

  @Override
  public void unlink() {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public OffHeapPoolParticipant getParticipant() {
    return participant;
  }

  @Override
  public void setMaxSize(long newValue) {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public boolean hasAbortedSizeOf() {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public long getPoolOccupancy() {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

  @Override
  public long getPoolSize() {
    throw new UnsupportedOperationException("Don't do this on OffHeapPoolAccessor");
  }

}
