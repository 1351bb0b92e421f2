package com.symelia.frs.object;

import java.util.Collection;

/**
 * One partition of an ObjectManager that tracks keys for a single id.
 */
public interface ObjectManagerStripe<I, K, V> {
  /**
   * Current lowest tracking LSN
   * 
   * @return the current lowest LSN
   */
  Long getLowestLsn();
  
  /**
   * A boxed result, so it can be null when the key is absent.
   */
  Long getLsn(K key);

  void put(K key, V value, long lsn);

  void remove(K key);

  void delete();

  /**
   * Apply the LSN if it is greater then the current known LSN of the Item
   * 
   * @param key
   * @param value
   * @param lsn
   */
  void replayPut(K key, V value, long lsn);

  /**
   * Obtain the segments in order from lowest to highest. The resulting Collection is save to Iterate linearly for the
   * review process.
   * 
   * @return
   */
  Collection<ObjectManagerSegment<I, K, V>> getSegments();

  /**
   * Update the entry based on the key and the previous LSN and the ackHandle that must confirm the entry is no longer
   * valid.
   * 
   * @param entry
   * @param newLsn
   */
  void updateLsn(ObjectManagerEntry<I, K, V> entry, long newLsn);

  /**
   * After acquiring all of the compaction targets the compactor will send all ObjectManagerEntries for release. This
   * is vital to ensure the OME can be collected after the compaction is complete.
   * 
   * @param entry
   */
  void releaseCompactionEntry(ObjectManagerEntry<I, K, V> entry);

  /**
   * Number of entries in this stripe.
   */
  long size();

  long sizeInBytes();
}
