/*
 * Routes object-manager calls by identifier to the stripe registered for it, held in a concurrent
 * map so registration and lookups can run from any thread. Per-key calls look up one stripe and do
 * nothing when none is registered; compaction and the size and lowest-LSN queries walk every
 * registered stripe. Where no LSN is known, the constant ISEMPTY_LSN is returned instead of null.
 */
package com.symelia.frs.object;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An object manager that hands each call to the stripe of the object registered under the id.
 * Objects may be registered at any time; a later object with the same id replaces the earlier.
 * Calls for an id with no registered object are dropped.
 */
public class RegisterableObjectManager<I, K, V> implements ObjectManager<I, K, V> {

  private final ConcurrentMap<I, ObjectManagerStripe<I, K, V>> stripes = new ConcurrentHashMap<I, ObjectManagerStripe<I, K, V>>();

  public void registerObject(RestartableObject<I, K, V> object) {
    // Replay and commit notices for this identifier reach the object only after this call;
    // anything earlier is dropped.
    stripes.put(object.getId(), object.getObjectManagerStripe());
  }

  /**
   * Null when no object is registered under the id.
   */
  protected ObjectManagerStripe<I, K, V> getStripeFor(I id) {
    return stripes.get(id);
  }

  @Override
  public long getLsn(I id, K key) {
    ObjectManagerStripe<I, K, V> stripe = getStripeFor(id);
    Long lsn = stripe == null ? null : stripe.getLsn(key);
    // An unknown identifier and an absent key both give ISEMPTY_LSN.
    return lsn == null ? ISEMPTY_LSN : lsn;
  }

  @Override
  public void put(I id, K key, V value, long lsn) {
    ObjectManagerStripe<I, K, V> stripe = getStripeFor(id);
    if (stripe != null) {
      stripe.put(key, value, lsn);
    }
  }

  @Override
  public void delete(I id) {
    ObjectManagerStripe<I, K, V> stripe = getStripeFor(id);
    if (stripe != null) {
      stripe.delete();
    }
  }

  @Override
  public void remove(I id, K key) {
    ObjectManagerStripe<I, K, V> stripe = getStripeFor(id);
    if (stripe != null) {
      stripe.remove(key);
    }
  }

  @Override
  public void replayPut(I id, K key, V value, long lsn) {
    ObjectManagerStripe<I, K, V> stripe = getStripeFor(id);
    if (stripe != null) {
      stripe.replayPut(key, value, lsn);
    }
  }

  @Override
  public ObjectManagerEntry<I, K, V> acquireCompactionEntry(long lsn) {
    // Returns the first entry found below the ceiling in map iteration order, not the lowest
    // across all stripes.
    for (ObjectManagerStripe<I, K, V> stripe : stripes.values()) {
      for (ObjectManagerSegment<I, K, V> segment : stripe.getSegments()) {
        ObjectManagerEntry<I, K, V> entry = segment.acquireCompactionEntry(lsn);
        if (entry != null) {
          return entry;
        }
      }
    }
    return null;
  }

  @Override
  public void releaseCompactionEntry(ObjectManagerEntry<I, K, V> entry) {
    // The stripe is looked up again by the entry's identifier.
    getStripeFor(entry.getId()).releaseCompactionEntry(entry);
  }

  @Override
  public void updateLsn(ObjectManagerEntry<I, K, V> entry, long newLsn) {
    getStripeFor(entry.getId()).updateLsn(entry, newLsn);
  }

  @Override
  public long size() {
    long size = 0;
    for (ObjectManagerStripe<I, K, V> stripe : stripes.values()) {
      size += stripe.size();
    }
    return size;
  }

  @Override
  public long sizeInBytes() {
    long size = 0;
    for (ObjectManagerStripe<I, K, V> stripe : stripes.values()) {
      size += stripe.sizeInBytes();
    }
    return size;
  }

  @Override
  public long getLowestLsn() {
    long lowest = ISEMPTY_LSN;
    for (ObjectManagerStripe<I, K, V> stripe : stripes.values()) {
      Long lsn = stripe.getLowestLsn();
      // ISEMPTY_LSN marks that no stripe has reported yet; the first non-null LSN replaces it.
      if (lsn != null && (lowest == ISEMPTY_LSN || lsn < lowest)) {
        lowest = lsn;
      }
    }
    return lowest;
  }
}
