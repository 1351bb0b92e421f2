/*
 * Forwards each OffHeapPoolableStore call unchanged to the store given at construction and returns
 * its result, so a subclass can override single calls and keep the rest forwarded. Eviction
 * requests and the size and hit-rate figures all come straight from that delegate.
 */
package net.sf.ehcache.store.offheap.util;

import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;

public class DelegatingOffHeapPoolableStore implements OffHeapPoolableStore {

  /**
   * Set once in the constructor; every method reads it, so a null store fails on the first call
   * rather than here.
   */
  private final OffHeapPoolableStore delegate;

  public DelegatingOffHeapPoolableStore(OffHeapPoolableStore store) {
    delegate = store;
  }

  @Override
  public boolean evictFromOffHeap(int count, long size) {
    return delegate.evictFromOffHeap(count, size);
  }

  @Override
  public boolean evictFromOffHeap(int count, long size, int excludedHash) {
    // The extra excludedHash argument is passed through as given; any meaning it has is decided by
    // the delegate.
    return delegate.evictFromOffHeap(count, size, excludedHash);
  }

  @Override
  public long getApproximateSize() {
    return delegate.getApproximateSize();
  }

  @Override
  public float getApproximateOffHeapHitRate() {
    return delegate.getApproximateOffHeapHitRate();
  }

  @Override
  public float getApproximateOffHeapMissRate() {
    return delegate.getApproximateOffHeapMissRate();
  }

  @Override
  public long getApproximateSizeInBytes() {
    return delegate.getApproximateSizeInBytes();
  }

  @Override
  public long getApproximateAllocatedCapacityInBytes() {
    return delegate.getApproximateAllocatedCapacityInBytes();
  }  
}
