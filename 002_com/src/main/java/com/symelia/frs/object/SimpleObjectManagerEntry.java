/*
 * Immutable holder of an entry's identifier, key, value and LSN, set once by the constructor;
 * RestartableMap's tracker replaces such entries rather than changing them, and its identity check
 * in updateLsn relies on that.
 */
package com.symelia.frs.object;

/**
 * An entry holding its four parts.
 */
public class SimpleObjectManagerEntry<I, K, V> implements ObjectManagerEntry<I, K, V> {

  private final I id;
  private final K key;
  private final V value;
  private final long lsn;

  public SimpleObjectManagerEntry(I id, K key, V value, long lsn) {
    this.id = id;
    this.key = key;
    this.value = value;
    this.lsn = lsn;
  }

  @Override
  public I getId() {
    return id;
  }

  @Override
  public K getKey() {
    return key;
  }

  @Override
  public V getValue() {
    return value;
  }

  @Override
  public long getLsn() {
    return lsn;
  }
}
