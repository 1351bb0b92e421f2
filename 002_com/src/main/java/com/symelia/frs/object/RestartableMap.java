/*
 * Keeps a ConcurrentHashMap as the live data and logs each change through a fresh transaction on
 * the store. The store reports committed records back through the inner Stripe and Segment, which
 * track the encoded form and LSN of each key for compaction. Mutating methods synchronize on the
 * map, and the tracker locks the same monitor, so a change and its tracking never interleave with
 * another change. At restart the store's replay reaches Segment.replayPut, which tracks the entry
 * and decodes it into the map without logging it again.
 */
package com.symelia.frs.object;

import com.symelia.frs.RestartStore;
import com.symelia.frs.Transaction;
import com.symelia.frs.TransactionException;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map kept in memory whose every change is committed to a restart store under one
 * identifier; the store's replay fills it again after a restart. Subclasses give the encoding. A
 * failed commit is thrown as a RuntimeException.
 */
public abstract class RestartableMap<K, V, RI, RK, RV> extends AbstractMap<K, V>
    implements ConcurrentMap<K, V>, RestartableObject<RI, RK, RV> {

  private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<K, V>();
  private final RI identifier;
  private final RestartStore<RI, RK, RV> store;
  private final boolean synchronousWrites;
  /**
   * The single segment and its stripe; the stripe must be registered with the object manager for
   * commit notices and replay to reach them.
   */
  private final Segment segment = new Segment();
  private final ObjectManagerStripe<RI, RK, RV> stripe = new Stripe();

  public RestartableMap(RI identifier, RestartStore<RI, RK, RV> store, boolean synchronousWrites) {
    this.identifier = identifier;
    this.store = store;
    this.synchronousWrites = synchronousWrites;
  }

  /**
   * Commits are synchronous.
   */
  public RestartableMap(RI identifier, RestartStore<RI, RK, RV> store) {
    this(identifier, store, true);
  }

  protected abstract RK encodeKey(K key);

  protected abstract RV encodeValue(V value);

  protected abstract K decodeKey(RK rKey);

  protected abstract V decodeValue(RV rValue);

  protected abstract long keyByteSize(K key, RK encodedKey);

  protected abstract long valueByteSize(V value, RV encodedValue);

  /**
   * Installs a replayed mapping without logging it.
   */
  protected void replayPut(K key, V value) {
    map.put(key, value);
  }

  @Override
  public RI getId() {
    return identifier;
  }

  @Override
  public ObjectManagerStripe<RI, RK, RV> getObjectManagerStripe() {
    return stripe;
  }

  @Override
  public V get(Object key) {
    return map.get(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public int size() {
    return map.size();
  }

  /**
   * A read-only view.
   */
  @Override
  public Set<Entry<K, V>> entrySet() {
    return Collections.unmodifiableSet(map.entrySet());
  }

  @Override
  public synchronized V put(K key, V value) {
    // The in-memory map is updated before the commit, so if the commit throws, the new value is
    // already visible.
    V old = map.put(key, value);
    commit(store.beginTransaction(synchronousWrites).put(identifier, encodeKey(key), encodeValue(value)));
    return old;
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized V remove(Object key) {
    V old = map.remove(key);
    // Removing an absent key logs nothing.
    if (old != null) {
      commit(store.beginTransaction(synchronousWrites).remove(identifier, encodeKey((K) key)));
    }
    return old;
  }

  @Override
  public synchronized void clear() {
    map.clear();
    // One delete record covers every key; the store drops them all and calls Stripe.delete.
    commit(store.beginTransaction(synchronousWrites).delete(identifier));
  }

  @Override
  public synchronized V putIfAbsent(K key, V value) {
    V old = map.get(key);
    // put returns the previous value, null here, so a successful insert returns null.
    return old == null ? put(key, value) : old;
  }

  @Override
  public synchronized boolean remove(Object key, Object value) {
    // A null value never matches, so nothing is removed.
    if (value != null && value.equals(map.get(key))) {
      remove(key);
      return true;
    }
    return false;
  }

  @Override
  public synchronized boolean replace(K key, V oldValue, V newValue) {
    // oldValue must not be null, since equals is called on it.
    if (oldValue.equals(map.get(key))) {
      put(key, newValue);
      return true;
    }
    return false;
  }

  @Override
  public synchronized V replace(K key, V value) {
    // Only an existing key is replaced; otherwise null is returned and nothing is logged.
    return map.containsKey(key) ? put(key, value) : null;
  }

  private static void commit(Transaction<?, ?, ?> transaction) {
    try {
      transaction.commit();
    } catch (TransactionException e) {
      // Map methods cannot throw TransactionException, so a failed commit is wrapped unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * The map's one stripe: a single segment, so the hash is not used.
   */
  private final class Stripe extends AbstractObjectManagerStripe<RI, RK, RV> {

    @Override
    public Collection<ObjectManagerSegment<RI, RK, RV>> getSegments() {
      return Collections.<ObjectManagerSegment<RI, RK, RV>>singleton(segment);
    }

    @Override
    protected ObjectManagerSegment<RI, RK, RV> getSegmentFor(int hash, RK key) {
      return segment;
    }

    @Override
    protected int extractHashCode(RK key) {
      // With one segment every key can hash to zero.
      return 0;
    }

    @Override
    public void delete() {
      // Only the tracked log entries are cleared; clear() empties the in-memory map itself.
      synchronized (RestartableMap.this) {
        segment.entries.clear();
      }
    }
  }

  /**
   * Tracks the log form and LSN of every key committed or replayed.
   */
  private final class Segment implements ObjectManagerSegment<RI, RK, RV> {

    /**
     * Insertion order: track removes before putting, so a re-tracked key moves to the end.
     * Example: a at LSN 1, b at LSN 2, then a at LSN 3 gives order b, a.
     */
    private final Map<RK, ObjectManagerEntry<RI, RK, RV>> entries = new LinkedHashMap<RK, ObjectManagerEntry<RI, RK, RV>>();

    /**
     * Entries are immutable, so nothing is held until release.
     */
    @Override
    public ObjectManagerEntry<RI, RK, RV> acquireCompactionEntry(long ceilingLsn) {
      synchronized (RestartableMap.this) {
        for (ObjectManagerEntry<RI, RK, RV> entry : entries.values()) {
          // The first entry below the ceiling in tracking order is returned, not necessarily the
          // lowest LSN.
          if (entry.getLsn() < ceilingLsn) {
            return entry;
          }
        }
        return null;
      }
    }

    @Override
    public void releaseCompactionEntry(ObjectManagerEntry<RI, RK, RV> entry) {
    }

    /**
     * Ignored when the key has changed since the entry was acquired.
     */
    @Override
    public void updateLsn(int hash, ObjectManagerEntry<RI, RK, RV> entry, long newLsn) {
      synchronized (RestartableMap.this) {
        // Identity check: track puts a new entry object on every change, so a changed or removed
        // key fails it.
        if (entries.get(entry.getKey()) == entry) {
          track(entry.getKey(), entry.getValue(), newLsn);
        }
      }
    }

    @Override
    public Long getLowestLsn() {
      synchronized (RestartableMap.this) {
        Long lowest = null;
        for (ObjectManagerEntry<RI, RK, RV> entry : entries.values()) {
          if (lowest == null || entry.getLsn() < lowest) {
            lowest = entry.getLsn();
          }
        }
        return lowest;
      }
    }

    @Override
    public Long getLsn(int hash, RK key) {
      synchronized (RestartableMap.this) {
        ObjectManagerEntry<RI, RK, RV> entry = entries.get(key);
        return entry == null ? null : entry.getLsn();
      }
    }

    @Override
    public void put(int hash, RK key, RV value, long lsn) {
      synchronized (RestartableMap.this) {
        track(key, value, lsn);
      }
    }

    @Override
    public void replayPut(int hash, RK key, RV value, long lsn) {
      synchronized (RestartableMap.this) {
        track(key, value, lsn);
        // Both the log form and the decoded mapping are installed under the map's monitor.
        RestartableMap.this.replayPut(decodeKey(key), decodeValue(value));
      }
    }

    @Override
    public void remove(int hash, RK key) {
      synchronized (RestartableMap.this) {
        entries.remove(key);
      }
    }

    @Override
    public long size() {
      synchronized (RestartableMap.this) {
        return entries.size();
      }
    }

    /**
     * Measured from the live mappings.
     */
    @Override
    public long sizeInBytes() {
      // Runs without the map's monitor, over the ConcurrentHashMap's weakly consistent view,
      // encoding each mapping again to size it.
      long size = 0;
      for (Entry<K, V> e : map.entrySet()) {
        size += keyByteSize(e.getKey(), encodeKey(e.getKey())) + valueByteSize(e.getValue(), encodeValue(e.getValue()));
      }
      return size;
    }

    private void track(RK key, RV value, long lsn) {
      // Removing first moves the key to the end of the insertion order.
      entries.remove(key);
      entries.put(key, new SimpleObjectManagerEntry<RI, RK, RV>(identifier, key, value, lsn));
    }
  }
}
