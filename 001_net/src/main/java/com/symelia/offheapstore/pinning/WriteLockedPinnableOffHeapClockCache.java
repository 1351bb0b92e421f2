/*
 * A pinnable clock cache segment guarded by one ReentrantLock that is returned for both readLock
 * and writeLock, so readers exclude each other as well as writers. Constructors pass straight to
 * the abstract parent, and getLock throws because no ReentrantReadWriteLock exists to expose.
 */
package com.symelia.offheapstore.pinning;

import com.symelia.offheapstore.paging.PageSource;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WriteLockedPinnableOffHeapClockCache<K, V> extends AbstractPinnableOffHeapClockCache<K, V> {

  /**
   * Reentrant, so a thread already holding it through writeLock can take it again through readLock
   * without deadlocking.
   */
  private final Lock lock = new ReentrantLock();
  
  public WriteLockedPinnableOffHeapClockCache(PageSource source, PinnableStorageEngine<? super K, ? super V> storageEngine) {
    super(source, storageEngine);
  }

  public WriteLockedPinnableOffHeapClockCache(PageSource source, boolean tableAllocationsSteal, PinnableStorageEngine<? super K, ? super V> storageEngine) {
    super(source, tableAllocationsSteal, storageEngine);
  }

  public WriteLockedPinnableOffHeapClockCache(PageSource source, PinnableStorageEngine<? super K, ? super V> storageEngine, int tableSize) {
    super(source, storageEngine, tableSize);
  }

  public WriteLockedPinnableOffHeapClockCache(PageSource source, boolean tableAllocationsSteal, PinnableStorageEngine<? super K, ? super V> storageEngine, int tableSize) {
    super(source, tableAllocationsSteal, storageEngine, tableSize);
  }

  @Override
  public Lock readLock() {
    return lock;
  }

  @Override
  public Lock writeLock() {
    return lock;
  }

  @Override
  public ReentrantReadWriteLock getLock() {
    // Callers that need the lock must go through readLock or writeLock, which both return the
    // single ReentrantLock.
    throw new UnsupportedOperationException();
  }
}
