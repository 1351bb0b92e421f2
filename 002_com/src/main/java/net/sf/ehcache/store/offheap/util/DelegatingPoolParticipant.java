/*
 * Forwards each OffHeapPoolParticipant call unchanged to the wrapped participant, so subclasses
 * can override single methods and inherit the rest.
 */
package net.sf.ehcache.store.offheap.util;

import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;

public class DelegatingPoolParticipant implements OffHeapPoolParticipant {

  /**
   * Set once in the constructor with no null check, so a null delegate fails on the first
   * forwarded call.
   */
  private final OffHeapPoolParticipant delegate;

  public DelegatingPoolParticipant(OffHeapPoolParticipant delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean evict(int count, long size) {
    return delegate.evict(count, size);
  }

  @Override
  public boolean evict(int count, long size, int excludedHash) {
    return delegate.evict(count, size, excludedHash);
  }

  @Override
  public long getApproximateCountSize() {
    return delegate.getApproximateCountSize();
  }

  @Override
  public float getApproximateHitRate() {
    return delegate.getApproximateHitRate();
  }

  @Override
  public float getApproximateMissRate() {
    return delegate.getApproximateMissRate();
  }

  @Override
  public long getSizeInBytes() {
    return delegate.getSizeInBytes();
  }
}
