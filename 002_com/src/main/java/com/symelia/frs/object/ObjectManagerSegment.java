package com.symelia.frs.object;

/**
 * One part of a stripe; the stripe routes each key to its segment by hash.
 */
public interface ObjectManagerSegment<I, K, V> {

  /**
   * The entry with the lowest LSN if that LSN is below the ceiling, else null. Whatever the
   * segment holds for it lasts until releaseCompactionEntry.
   */
  ObjectManagerEntry<I, K, V> acquireCompactionEntry(long ceilingLsn);

  /**
   * Ends the hold taken by acquireCompactionEntry.
   */
  void releaseCompactionEntry(ObjectManagerEntry<I, K, V> entry);

  /**
   * Gives the acquired entry a new LSN.
   */
  void updateLsn(int hash, ObjectManagerEntry<I, K, V> entry, long newLsn);

  /**
   * Null when the segment tracks nothing.
   */
  Long getLowestLsn();

  /**
   * Null when the key is absent.
   */
  Long getLsn(int hash, K key);

  /**
   * A committed put: the key is already in the segment and now has this LSN.
   */
  void put(int hash, K key, V value, long lsn);

  /**
   * Installs an entry read back from the log.
   */
  void replayPut(int hash, K key, V value, long lsn);

  /**
   * Stops tracking the key.
   */
  void remove(int hash, K key);

  /**
   * Number of keys tracked.
   */
  long size();

  long sizeInBytes();
}
