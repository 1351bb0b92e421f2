/*
 * Spreads a stripe's work over its segments: each per-key call computes the key's hash once with
 * extractHashCode, asks getSegmentFor for the segment and passes both on. The lowest-LSN and size
 * queries instead visit every segment from getSegments. Subclasses supply the hashing and routing,
 * and a key must map to the same segment every time for its LSN to be found again.
 */
package com.symelia.frs.object;

/**
 * A stripe that routes each key, by its hash, to one of its segments.
 */
public abstract class AbstractObjectManagerStripe<I, K, V> implements ObjectManagerStripe<I, K, V> {

  protected abstract ObjectManagerSegment<I, K, V> getSegmentFor(int hash, K key);

  protected abstract int extractHashCode(K key);

  @Override
  public Long getLowestLsn() {
    // Stays null when no segment reports an LSN; null answers from segments are skipped.
    Long lowest = null;
    for (ObjectManagerSegment<I, K, V> segment : getSegments()) {
      Long lsn = segment.getLowestLsn();
      if (lsn != null && (lowest == null || lsn < lowest)) {
        lowest = lsn;
      }
    }
    return lowest;
  }

  @Override
  public Long getLsn(K key) {
    int hash = extractHashCode(key);
    return getSegmentFor(hash, key).getLsn(hash, key);
  }

  @Override
  public void put(K key, V value, long lsn) {
    int hash = extractHashCode(key);
    getSegmentFor(hash, key).put(hash, key, value, lsn);
  }

  @Override
  public void remove(K key) {
    int hash = extractHashCode(key);
    getSegmentFor(hash, key).remove(hash, key);
  }

  @Override
  public void replayPut(K key, V value, long lsn) {
    int hash = extractHashCode(key);
    getSegmentFor(hash, key).replayPut(hash, key, value, lsn);
  }

  @Override
  public void updateLsn(ObjectManagerEntry<I, K, V> entry, long newLsn) {
    // The entry's key picks the segment, just as for put.
    int hash = extractHashCode(entry.getKey());
    getSegmentFor(hash, entry.getKey()).updateLsn(hash, entry, newLsn);
  }

  @Override
  public void releaseCompactionEntry(ObjectManagerEntry<I, K, V> entry) {
    getSegmentFor(extractHashCode(entry.getKey()), entry.getKey()).releaseCompactionEntry(entry);
  }

  @Override
  public long size() {
    long size = 0;
    for (ObjectManagerSegment<I, K, V> segment : getSegments()) {
      size += segment.size();
    }
    return size;
  }

  @Override
  public long sizeInBytes() {
    long size = 0;
    for (ObjectManagerSegment<I, K, V> segment : getSegments()) {
      size += segment.sizeInBytes();
    }
    return size;
  }
}
