/*
 * Heap map whose segments keep a doubly linked list of entries beside the usual hash chains,
 * ordered by the LSN of each entry's last write to a restart store. Installing or removing an
 * entry encodes the key and value and writes a put or remove to the restart store, each in its own
 * transaction. The restart store calls back through the stripe and segment methods to replay
 * records, report LSNs and move compacted entries to new LSNs. Each segment also tracks the
 * encoded byte size of its contents.
 */
package net.sf.ehcache.store.heap;

import com.symelia.frs.RestartStore;
import com.symelia.frs.TransactionException;
import com.symelia.frs.object.AbstractObjectManagerStripe;
import com.symelia.frs.object.ObjectManagerEntry;
import com.symelia.frs.object.ObjectManagerSegment;
import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RestartableObject;
import com.symelia.frs.object.SimpleObjectManagerEntry;
import com.symelia.offheapstore.storage.restartable.RestartableStorageEngine;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;

import com.symelia.offheapstore.storage.portability.Portability;

/**
 * Every map serves one restart-store object id, and createSegment makes every segment a
 * RestartableSegment, which the stripe's casts rely on.
 */
public class RestartableSelectableConcurrentHashMap extends SelectableConcurrentHashMap implements RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> {

  private final ByteBuffer identifier;
  private final Portability<Serializable> keyPortability;
  private final Portability<Element> elementPortability;
  private final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> restartability;
  private final boolean synchronous;

  public RestartableSelectableConcurrentHashMap(ByteBuffer identifier,
      RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> restartability,
      boolean synchronous,
      Portability<Serializable> keyPortability,
      Portability<Element> elementPortability,
      PoolAccessor poolAccessor,
      int concurrency, long maximumSize,
      RegisteredEventListeners cacheEventNotificationService) {
    super(poolAccessor, concurrency, maximumSize, cacheEventNotificationService);
    this.identifier = identifier;
    this.keyPortability = keyPortability;
    this.elementPortability = elementPortability;
    this.restartability = restartability;
    this.synchronous = synchronous;
  }
  
  public RestartableSelectableConcurrentHashMap(ByteBuffer identifier,
      RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> restartability,
      boolean synchronous,
      Portability<Serializable> keyPortability,
      Portability<Element> elementPortability,
      PoolAccessor poolAccessor,
      int initialCapacity, float loadFactor,
      int concurrency, long maximumSize,
      RegisteredEventListeners cacheEventNotificationService) {
    super(poolAccessor, initialCapacity, loadFactor, concurrency, maximumSize, cacheEventNotificationService);
    this.identifier = identifier;
    this.keyPortability = keyPortability;
    this.elementPortability = elementPortability;
    this.restartability = restartability;
    this.synchronous = synchronous;
  }
  
  @Override
  protected Segment createSegment(int initialCapacity, float lf) {
    return new RestartableSegment(initialCapacity, lf);
  }
  
  @Override
  public ByteBuffer getId() {
    return identifier;
  }
  
  /**
   * A new stripe view is built on each call, over the current segment list.
   */
  @Override
  public ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> getObjectManagerStripe() {
    return new HeapEhcacheObjectManagerStripe(segments());
  }
  
  /**
   * Invariants: first holds the lowest LSN and last the highest, the list runs in ascending LSN
   * order, and compactingEntry is non-null only while a compaction holds the write lock.
   */
  class RestartableSegment extends SelectableConcurrentHashMap.Segment implements ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer> {

    RestartableSegment(int initialCapacity, float lf) {
      super(initialCapacity, lf);
    }

    private LinkedHashEntry first;
    private LinkedHashEntry last;
    
    private ObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer> compactingEntry;
    /**
     * Sum of the encoded key and value capacities of the entries installed or replayed here, reset
     * by clear.
     */
    private long byteSize;

    @Override
    protected HashEntry createHashEntry(Object key, int hash, HashEntry next, Element value, long sizeOf) {
      return new LinkedHashEntry(key, hash, next, value, sizeOf);
    }

    /**
     * Chain edits replace a node with a copy. The copy takes the original's place in the LSN list,
     * including first and last, and keeps its LSN, so the list keeps pointing at the node the
     * chain now holds.
     */
    @Override
    protected HashEntry relinkHashEntry(HashEntry e, HashEntry next) {
      LinkedHashEntry original = (LinkedHashEntry) e;
      LinkedHashEntry relinked = new LinkedHashEntry(e.key, e.hash, next, e.value, e.sizeOf);
      if (first == original) {
        first = relinked;
      }
      if (last == original) {
        last = relinked;
      }
      if (original.nextEntry != null) {
        relinked.nextEntry = original.nextEntry;
        relinked.nextEntry.prevEntry = relinked;
      }
      if (original.prevEntry != null) {
        relinked.prevEntry = original.prevEntry;
        relinked.prevEntry.nextEntry = relinked;
      }
      
      relinked.lsn = original.lsn;
      return relinked;
    }

    /**
     * Returns the lowest-LSN entry as an encoded restart-store record if its LSN is below
     * ceilingLsn, else null. Example: with list LSNs 4 and 7, a ceiling of 5 yields the LSN-4
     * entry, and a ceiling of 4 yields null. On a non-null return the write lock stays held until
     * releaseCompactionEntry, so the segment accepts no writes meanwhile; null returns and
     * encoding failures unlock first.
     */
    @Override
    public ObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer> acquireCompactionEntry(long ceilingLsn) {
      writeLock().lock();
      LinkedHashEntry entry = first;
      if (entry == null) {
        writeLock().unlock();
        return null;
      }
      try {
        if (entry.lsn >= ceilingLsn) {
          writeLock().unlock();
          return null;
        }
        
        ByteBuffer offheapBinaryKey = keyPortability.encode((Serializable) entry.key);
        ByteBuffer offheapBinaryValue = elementPortability.encode(entry.value);
        
        // The value is encoded with the same zero arguments that postInstall uses.
        compactingEntry = new SimpleObjectManagerEntry(identifier, RestartableStorageEngine.encodeKey(offheapBinaryKey, entry.key.hashCode()), RestartableStorageEngine.encodeValue(offheapBinaryValue, 0L, 0), entry.lsn);
        return compactingEntry;
      } catch (Exception e) {
        writeLock().unlock();
        throw new RuntimeException(e);
      }
    }

    /**
     * Only the entry last returned by acquireCompactionEntry may be released, and releasing drops
     * the lock taken there.
     */
    @Override
    public void releaseCompactionEntry(ObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer> entry) {
      if (entry == null) {
        throw new NullPointerException("Tried to release a null entry.");
      }
      if (entry != compactingEntry) {
        throw new IllegalArgumentException("Released entry is not the same as acquired entry.");
      }
      compactingEntry = null;
      writeLock().unlock();
    }

    /**
     * Takes the acquired entry after it has been rewritten at newLsn. The stored LSN must still
     * equal the entry's; the node is then unlinked and relinked from the tail, so a newLsn above
     * all the others lands at last in one step.
     */
    @Override
    public void updateLsn(int hash, ObjectManagerEntry<ByteBuffer, ByteBuffer, ByteBuffer> entry, long newLsn) {
      if (entry != compactingEntry) {
        throw new IllegalArgumentException("Tried to update the LSN on an entry that was not acquired.");
      }
      
      ByteBuffer offheapBinaryKey = RestartableStorageEngine.decodeKey(entry.getKey());
      
      writeLock().lock();
      try {
        for (HashEntry e = getFirst(hash); e != null; e = e.next) {
          // duplicate() gives each comparison its own position, so reading the key does not move
          // the shared buffer for later iterations.
          if (e.hash == hash && keyPortability.equals(e.key, offheapBinaryKey.duplicate())) {
            LinkedHashEntry lhe = (LinkedHashEntry) e;
            if (lhe.lsn != entry.getLsn()) {
              throw new AssertionError();
            }    
            lhe.lsn = newLsn;
            unlinkEntry(lhe);
            linkNodeExpectingLast(lhe);
            return;
          }
        }

        throw new AssertionError("Couldn't locate already put key : this may be a symptom of an inconsistent or incorrect hashcode and/or equals implementation.");
      } finally {
        writeLock().unlock();
      }
    }

    /**
     * The head holds the lowest LSN, so no walk is needed; null means the list is empty.
     */
    @Override
    public Long getLowestLsn() {
      readLock().lock();
      try {
        if (first == null) {
          return null;
        } else {
          return Long.valueOf(first.lsn);
        }
      } finally {
        readLock().unlock();
      }
    }

    /**
     * Returns the key's stored LSN, or null if the key is absent. The count check skips the chain
     * walk on an empty segment.
     */
    @Override
    public Long getLsn(int hash, ByteBuffer frsBinaryKey) {
      ByteBuffer offheapBinaryKey = RestartableStorageEngine.decodeKey(frsBinaryKey);

      readLock().lock();
      try {
        if (count != 0) {
          HashEntry e = getFirst(hash);
          while (e != null) {
            if (e.hash == hash && keyPortability.equals(e.key, offheapBinaryKey.duplicate())) {
              return ((LinkedHashEntry) e).lsn;
            }
            e = e.next;
          }
        }
        return null;
      } finally {
        readLock().unlock();
      }
    }

    /**
     * Records that a write of an existing key was logged at lsn. The value argument is unused:
     * only the LSN and the list position change. If the key is missing, an AssertionError is
     * thrown after the lock is released.
     */
    @Override
    public void put(int hash, ByteBuffer frsBinaryKey, ByteBuffer frsBinaryValue, long lsn) {
      ByteBuffer offheapBinaryKey = RestartableStorageEngine.decodeKey(frsBinaryKey);

      writeLock().lock();
      try {
        for (HashEntry e = getFirst(hash); e != null; e = e.next) {
          if (e.hash == hash && keyPortability.equals(e.key, offheapBinaryKey.duplicate())) {
            ((LinkedHashEntry) e).lsn = lsn;
            unlinkEntry((LinkedHashEntry) e);
            linkNodeExpectingLast((LinkedHashEntry) e);
            return;
          }
        }
      } finally {
        writeLock().unlock();
      }

      throw new AssertionError("Couldn't locate already put key : this may be a symptom of an inconsistent or incorrect hashcode and/or equals implementation.");
    }

    /**
     * Rebuilds one entry from a restart-store record. The decoded element goes through the
     * inherited put with both trailing flags false. The node then gets the record's LSN and is
     * linked by a search from the head. byteSize grows by the decoded buffer capacities, and the
     * size is recalculated once the lock is released.
     */
    @Override
    public void replayPut(int hash, ByteBuffer frsBinaryKey, ByteBuffer frsBinaryValue, long lsn) {
      ByteBuffer offheapBinaryKey = RestartableStorageEngine.decodeKey(frsBinaryKey);
      ByteBuffer offheapBinaryValue = RestartableStorageEngine.decodeValue(frsBinaryValue);
      Object key = keyPortability.decode(offheapBinaryKey);
      Element element = elementPortability.decode(offheapBinaryValue);

      writeLock().lock();
      try {
        byteSize += offheapBinaryKey.capacity() + offheapBinaryValue.capacity();
        put(key, hash, element, 0L, false, false);

        for (HashEntry e = getFirst(hash); e != null; e = e.next) {
          // The decoded key is compared with equals here, unlike the binary comparison the other
          // callbacks use.
          if (e.hash == hash && e.key.equals(key)) {
            ((LinkedHashEntry) e).lsn = lsn;
            unlinkEntry((LinkedHashEntry) e);
            linkNodeExpectingFirst((LinkedHashEntry) e);
            break;
          }
        }
      } finally {
        writeLock().unlock();
      }
      recalculateSize(key, hash);
    }

    @Override
    public void remove(int hash, ByteBuffer key) {
      //nothing to do here        
    }

    @Override
    public long size() {
      return count;
    }

    @Override
    public long sizeInBytes() {
      return byteSize;
    }

    /**
     * byteSize and the list are reset first. Then every record under the map-wide identifier is
     * deleted, not only this segment's, before the table itself is cleared. A failed commit
     * surfaces as a RuntimeException and leaves the table uncleared.
     */
    @Override
    protected void clear() {
      byteSize = 0L;
      first = null;
      last = null;
      try {
        restartability.beginTransaction(synchronous).delete(identifier).commit();
      } catch (TransactionException e) {
        throw new RuntimeException(e);
      }
      super.clear();
    }

    /**
     * Runs before an entry leaves the table. It unlinks the entry from the LSN list, subtracts the
     * capacities of a freshly encoded key and value, and commits a remove of the key in its own
     * transaction. The frs key is built from the raw key hashCode, which the stripe later
     * extracts.
     */
    @Override
    protected void preRemove(HashEntry entry) {
      ByteBuffer offheapBinaryKey = keyPortability.encode((Serializable) entry.key);
      ByteBuffer frsBinaryKey = RestartableStorageEngine.encodeKey(offheapBinaryKey, entry.key.hashCode());
      unlinkEntry((LinkedHashEntry) entry);
      byteSize -= offheapBinaryKey.capacity() + elementPortability.encode(entry.value).capacity();
      try {
        restartability.beginTransaction(synchronous).remove(identifier, frsBinaryKey).commit();
      } catch (TransactionException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Runs after a key and element are installed. It adds their encoded sizes to byteSize and
     * commits a put in its own transaction. The node is not linked here; linking happens in
     * put(int, ByteBuffer, ByteBuffer, long), which also sets the LSN.
     */
    @Override
    protected void postInstall(Object key, Element element) {
      ByteBuffer offheapBinaryKey = keyPortability.encode((Serializable) key);
      ByteBuffer offheapBinaryValue = elementPortability.encode(element);
      ByteBuffer frsBinaryKey = RestartableStorageEngine.encodeKey(offheapBinaryKey, key.hashCode());
      ByteBuffer frsBinaryValue = RestartableStorageEngine.encodeValue(offheapBinaryValue, 0L, 0);
      byteSize += offheapBinaryKey.capacity() + offheapBinaryValue.capacity();
      try {
        restartability.beginTransaction(synchronous).put(identifier, frsBinaryKey, frsBinaryValue).commit();
      } catch (TransactionException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Removes the  entry from the linked list.
     *
     * @param entry to remove from the list
     */
    protected final void unlinkEntry(LinkedHashEntry entry) {
      // On a node that is not in the list, with null links and being neither first nor last,
      // nothing changes; the put callbacks unlink before every relink for this reason.
      if (last == entry) {
        last = entry.prevEntry;
      }
      if (first == entry) {
        first = entry.nextEntry;
      }
      if (entry.nextEntry != null) {
        entry.nextEntry.prevEntry = entry.prevEntry;
      }
      if (entry.prevEntry != null) {
        entry.prevEntry.nextEntry = entry.nextEntry;
      }
      entry.prevEntry = null;
      entry.nextEntry = null;
    }

    /**
     * Links the node into the linked list in lsn order, searching from the tail.
     *
     * @param entry to add to the list
     */
    protected final void linkNodeExpectingLast(final LinkedHashEntry entry) {
      // New nodes start at LSN -1, so an unset LSN is rejected here.
      if (entry.lsn < 0) {
        throw new AssertionError("Received illegal lsn " + entry.lsn);
      }

      if (last == null) {
        if (first != null) {
          throw new AssertionError("Corrupted List");
        } else {
          last = entry;
          first = entry;
          return;
        }
      }

      // Walks back from last to the first node with a lower LSN and inserts after it, so an equal
      // LSN goes before existing ones. Example: with list 3,5,9 and new LSN 7, 9 is not lower but
      // 5 is, so next becomes 9 and the node goes between 5 and 9. If no node is lower, the node
      // becomes the new first.
      LinkedHashEntry next;
      LinkedHashEntry prev = last;
      while (true) {
        if (prev.lsn < entry.lsn) {
          next = prev.nextEntry;
          break;
        } else {
          if (prev.prevEntry == null) {
            next = prev;
            prev = null;
            break;
          } else {
            prev = prev.prevEntry;
          }
        }
      }

      if (next == null) {
        if (prev == last) {
          last = entry;
          entry.prevEntry = prev;
          prev.nextEntry = entry;
        } else {
          throw new AssertionError("Corrupted List");
        }
      } else {
        if (prev == null) {
          if (next == first) {
            first = entry;
            entry.nextEntry = next;
            next.prevEntry = entry;
          } else {
            throw new AssertionError("Corrupted List");
          }
        } else {
          entry.nextEntry = next;
          entry.prevEntry = prev;
          prev.nextEntry = entry;
          next.prevEntry = entry;
        }
      }
    }

    /**
     * Links the node into the linked list in lsn order, searching from the head.
     *
     * @param entry to add to the list
     */
    protected final void linkNodeExpectingFirst(final LinkedHashEntry entry) {
      if (entry.lsn < 0) {
        throw new AssertionError("Received illegal lsn " + entry.lsn);
      }

      if (last == null) {
        if (first != null) {
          throw new AssertionError("Corrupted List");
        } else {
          last = entry;
          first = entry;
          return;
        }
      }

      // Walks forward from first to the first node with a higher LSN and inserts before it, so an
      // equal LSN goes after existing ones. Example: with list 3,5,9 and new LSN 4, 3 is not
      // higher but 5 is, so prev becomes 3 and the node goes between 3 and 5. If no node is
      // higher, the node becomes the new last.
      LinkedHashEntry prev;
      LinkedHashEntry next = first;
      while (true) {
        if (next.lsn > entry.lsn) {
          prev = next.prevEntry;
          break;
        } else {
          if (next.nextEntry == null) {
            prev = next;
            next = null;
            break;
          } else {
            next = next.nextEntry;
          }
        }
      }

      if (prev == null) {
        if (next == first) {
          first = entry;
          entry.nextEntry = next;
          next.prevEntry = entry;
        } else {
          throw new AssertionError("Corrupted List");
        }
      } else {
        if (next == null) {
          if (prev == last) {
            last = entry;
            entry.prevEntry = prev;
            prev.nextEntry = entry;
          } else {
            throw new AssertionError("Corrupted List");
          }
        } else {
          entry.prevEntry = prev;
          entry.nextEntry = next;
          next.prevEntry = entry;
          prev.nextEntry = entry;
        }
      }
    }
  }

  static class LinkedHashEntry extends HashEntry {

    LinkedHashEntry nextEntry;
    LinkedHashEntry prevEntry;
    /**
     * Starts at -1 so that both link methods reject a node whose LSN was never set.
     */
    long lsn = -1L;

    LinkedHashEntry(Object key, int hash, HashEntry next, Element value, long sizeOf) {
      super(key, hash, next, value, sizeOf);
    }
  }
  
  public class HeapEhcacheObjectManagerStripe extends AbstractObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> {
    private final Collection<ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer>> segmentCollection;
      
    public HeapEhcacheObjectManagerStripe(List<Segment> segments) {
      List<ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer>> restartableSegments = new ArrayList<ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer>>();
      for (Segment s : segments) {
        // The cast holds because createSegment only builds RestartableSegment.
        restartableSegments.add((RestartableSegment) s);
      }
      this.segmentCollection = Collections.unmodifiableCollection(restartableSegments);
    }
    
    @Override
    public Collection<ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer>> getSegments() {
      return segmentCollection;
    }

    @Override
    protected ObjectManagerSegment<ByteBuffer, ByteBuffer, ByteBuffer> getSegmentFor(int hash, ByteBuffer key) {
      return (RestartableSegment) segmentFor(hash);
    }

    /**
     * The restart key carries the raw key hashCode that was passed to encodeKey. Passing it
     * through the map's hash function gives the hash used for segment lookup, so getSegmentFor
     * finds the owning segment.
     */
    @Override
    protected int extractHashCode(ByteBuffer frsBinaryKey) {
      return RestartableSelectableConcurrentHashMap.hash(RestartableStorageEngine.extractHashcode(frsBinaryKey));
    }

    @Override
    public void delete() {
      //nothing to do here
    }
  }
}
