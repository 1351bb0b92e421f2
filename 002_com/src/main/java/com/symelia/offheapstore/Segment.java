package com.symelia.offheapstore;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One lock-protected hash table (a stripe) of a concurrent map.
 */
public interface Segment<K, V> extends ConcurrentMap<K, V>, MapInternals {

  /**
   * @return the lock guarding this segment; holding its write lock excludes every other access
   */
  ReentrantReadWriteLock getLock();

  /**
   * Puts a mapping with the given metadata bits (see {@link Metadata}).
   */
  V put(K key, V value, int metadata);

  /**
   * Sets the metadata bits selected by {@code mask} to {@code values} and returns the value, or null if absent.
   */
  V getValueAndSetMetadata(K key, int mask, int values);

  /**
   * Sets the metadata bits selected by {@code mask} to {@code values} and returns the previous metadata, or null if
   * absent.
   */
  Integer getAndSetMetadata(K key, int mask, int values);

  /**
   * Evicts or moves mappings to give memory back to the page sources.
   *
   * @return {@code true} if memory was released
   */
  boolean shrink();

  /**
   * Releases all memory; the segment is not used afterwards.
   */
  void destroy();
}
