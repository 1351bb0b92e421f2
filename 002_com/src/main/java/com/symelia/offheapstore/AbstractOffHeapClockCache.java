package com.symelia.offheapstore;

import com.symelia.offheapstore.exceptions.OversizeMappingException;
import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.StorageEngine;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A segment: an open-addressing hash table, held in a page from a page source, whose slots hold the hash, metadata
 * and storage-engine encoding of each mapping, under one read/write lock.
 * <p>
 * When the storage engine or the table has no room, mappings are evicted in clock order: a mapping read or updated
 * since the hand last passed gets a second chance, and mappings with the {@link Metadata#PINNED} bit are never chosen.
 * Every eviction goes through {@link #evict(int, boolean)}.
 */
public abstract class AbstractOffHeapClockCache<K, V> extends AbstractMap<K, V> implements Segment<K, V>, StorageEngine.Owner {

  /**
   * Slot layout: status int at 0, hash int at HASH, encoding long at ENCODING.
   */
  private static final int SLOT_SIZE = 16;
  private static final int HASH = 4;
  private static final int ENCODING = 8;
  /**
   * 2^26 slots × 16 bytes = 2^30 bytes. Doubling once more would push slots × SLOT_SIZE past the
   * int range.
   */
  private static final int MAX_CAPACITY = 1 << 26;

  /*
   * Status bits of a slot; the rest of the status int holds the mapping's metadata.
   */
  private static final int PRESENT = 1;
  /**
   * Tombstone: ends no probe, so keys placed beyond the slot stay reachable.
   */
  private static final int REMOVED = 2;
  /**
   * Clock bit, set on read or update and cleared as the hand passes.
   */
  private static final int ACCESSED = 4;
  /**
   * Masked out of caller metadata, so metadata can never set or clear these bits.
   */
  private static final int RESERVED = PRESENT | REMOVED | ACCESSED;

  protected final StorageEngine<? super K, ? super V> storageEngine;
  private final PageSource tableSource;
  private final boolean tableAllocationsSteal;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  private Page tablePage;
  private ByteBuffer table;
  private int capacity;
  /**
   * Volatile so size() can read it without the lock.
   */
  private volatile int size;
  /**
   * Tombstones lengthen probes; ensureRoom counts them and a rehash clears them.
   */
  private int removedSlots;
  private int clockHand;
  /**
   * Slot whose value is being rewritten or whose new mapping is being added, kept from the clock meanwhile.
   */
  private int writingSlot = -1;

  /**
   * @param tableSource source of the table's pages
   * @param tableAllocationsSteal whether table pages may be taken from other users of the source
   * @param storageEngine stores keys and values
   * @param tableSize initial number of slots (rounded up to a power of two)
   * @throws IllegalArgumentException if the table cannot be allocated
   */
  protected AbstractOffHeapClockCache(PageSource tableSource, boolean tableAllocationsSteal, StorageEngine<? super K, ? super V> storageEngine,
      int tableSize) {
    this(tableSource, tableAllocationsSteal, storageEngine, tableSize, true);
  }

  /**
   * @param withTable false to leave the segment without a table until {@link #setTablePage} gives it one
   */
  protected AbstractOffHeapClockCache(PageSource tableSource, boolean tableAllocationsSteal, StorageEngine<? super K, ? super V> storageEngine,
      int tableSize, boolean withTable) {
    this.tableSource = tableSource;
    this.tableAllocationsSteal = tableAllocationsSteal;
    this.storageEngine = storageEngine;
    // Rounds up to a power of two, at least 4, so probes can wrap with a mask. For example, 100
    // gives highestOneBit(99) = 64 << 1 = 128; 128 stays 128; 1 gives 4.
    int slots = Math.max(4, Integer.highestOneBit(Math.max(1, tableSize - 1)) << 1);
    if (withTable && !allocateTable(slots)) {
      throw new IllegalArgumentException("Cannot allocate a table of " + slots + " slots");
    }
    // Bound after the table exists, as the engine may call updateEncoding.
    storageEngine.bind(this);
  }

  @Override
  public ReentrantReadWriteLock getLock() {
    return lock;
  }

  public StorageEngine<? super K, ? super V> getStorageEngine() {
    return storageEngine;
  }

  protected Lock getWriteLock() {
    return lock.writeLock();
  }

  @Override
  public V get(Object key) {
    Lock l = lock.readLock();
    l.lock();
    try {
      // A null key throws NullPointerException here.
      int slot = find(key, key.hashCode());
      if (slot < 0) {
        return null;
      }
      // Written under the read lock: readers only add the same bit, and clearing it happens under
      // the write lock.
      setStatus(slot, status(slot) | ACCESSED);
      return readValue(slot);
    } finally {
      l.unlock();
    }
  }

  @Override
  public boolean containsKey(Object key) {
    Lock l = lock.readLock();
    l.lock();
    try {
      return find(key, key.hashCode()) >= 0;
    } finally {
      l.unlock();
    }
  }

  @Override
  public V put(K key, V value) {
    return put(key, value, 0);
  }

  /**
   * Puts a mapping with the {@link Metadata#PINNED} bit set.
   */
  public V putPinned(K key, V value) {
    return put(key, value, Metadata.PINNED);
  }

  @Override
  public V put(K key, V value, int metadata) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      int hash = key.hashCode();
      int slot = find(key, hash);
      if (slot >= 0) {
        long old = encoding(slot);
        V previous = readValue(slot);
        long encoding;
        // writeMapping may evict to make room; this keeps the clock off the slot whose old
        // encoding is still in place.
        writingSlot = slot;
        try {
          encoding = writeMapping(key, value, hash, metadata);
        } finally {
          writingSlot = -1;
        }
        // The old mapping is freed only after the new one is stored, so a failed write leaves it
        // intact.
        storageEngine.freeMapping(old, hash, false);
        table.putLong(slot * SLOT_SIZE + ENCODING, encoding);
        // Metadata is replaced, not merged: a plain put clears PINNED on an existing mapping.
        setStatus(slot, PRESENT | ACCESSED | (metadata & ~RESERVED));
        return previous;
      }
      // Before writing, so the table has a free slot however many mappings the write evicts.
      ensureRoom();
      long encoding = writeMapping(key, value, hash, metadata);
      slot = indexFor(hash);
      // Probes past present slots only, so the first tombstone on the way is reused.
      while ((status(slot) & PRESENT) != 0) {
        slot = (slot + 1) & (capacity - 1);
      }
      if ((status(slot) & REMOVED) != 0) {
        removedSlots--;
      }
      setSlot(slot, PRESENT | (metadata & ~RESERVED), hash, encoding);
      size++;
      // Keeps the clock off the new mapping while the added hook runs.
      writingSlot = slot;
      try {
        added(slot);
      } finally {
        writingSlot = -1;
      }
      return null;
    } finally {
      l.unlock();
    }
  }

  @Override
  public V putIfAbsent(K key, V value) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      // The write lock holder may take the read lock too, so get and put nest. get also marks the
      // mapping accessed.
      V existing = get(key);
      return existing == null ? put(key, value) : existing;
    } finally {
      l.unlock();
    }
  }

  @Override
  public V replace(K key, V value) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      return containsKey(key) ? put(key, value) : null;
    } finally {
      l.unlock();
    }
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      // oldValue must not be null.
      if (oldValue.equals(get(key))) {
        put(key, newValue);
        return true;
      }
      return false;
    } finally {
      l.unlock();
    }
  }

  @Override
  public V remove(Object key) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      int slot = find(key, key.hashCode());
      if (slot < 0) {
        return null;
      }
      V value = readValue(slot);
      removeAt(slot);
      return value;
    } finally {
      l.unlock();
    }
  }

  @Override
  public boolean remove(Object key, Object value) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      int slot = find(key, key.hashCode());
      // A null value never matches.
      if (slot >= 0 && value != null && value.equals(readValue(slot))) {
        removeAt(slot);
        return true;
      }
      return false;
    } finally {
      l.unlock();
    }
  }

  @Override
  public V getValueAndSetMetadata(K key, int mask, int values) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      int slot = find(key, key.hashCode());
      if (slot < 0) {
        return null;
      }
      // Only non-reserved bits change; the previous metadata comes back.
      setMetadata(slot, mask, values);
      return readValue(slot);
    } finally {
      l.unlock();
    }
  }

  @Override
  public Integer getAndSetMetadata(K key, int mask, int values) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      int slot = find(key, key.hashCode());
      return slot < 0 ? null : setMetadata(slot, mask, values);
    } finally {
      l.unlock();
    }
  }

  public boolean isPinned(Object key) {
    Lock l = lock.readLock();
    l.lock();
    try {
      int slot = find(key, key.hashCode());
      return slot >= 0 && (status(slot) & Metadata.PINNED) != 0;
    } finally {
      l.unlock();
    }
  }

  /**
   * Sets or clears the {@link Metadata#PINNED} bit of a mapping; an absent key stays absent.
   */
  public void setPinning(K key, boolean pinned) {
    getAndSetMetadata(key, Metadata.PINNED, pinned ? Metadata.PINNED : 0);
  }

  @Override
  public void clear() {
    Lock l = lock.writeLock();
    l.lock();
    try {
      // Engine first, then every slot zeroed, tombstones included. removed runs once per mapping
      // that was present.
      storageEngine.clear();
      for (int i = 0; i < capacity; i++) {
        boolean present = (status(i) & PRESENT) != 0;
        setSlot(i, 0, 0, 0L);
        if (present) {
          size--;
          removed(i);
        }
      }
      removedSlots = 0;
    } finally {
      l.unlock();
    }
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public long getSize() {
    return size;
  }

  /**
   * @return bytes of stored keys and values
   */
  @Override
  public long getOccupiedMemory() {
    return storageEngine.getOccupiedMemory();
  }

  /**
   * @return bytes of the storage engine's pages and of the table
   */
  @Override
  public long getAllocatedMemory() {
    Page page = tablePage;
    return storageEngine.getAllocatedMemory() + (page == null ? 0 : page.size());
  }

  /**
   * Gives memory back: the storage engine first moves mappings down out of its top page; where it cannot, mappings
   * are evicted in clock order until memory is released or nothing more can be evicted.
   */
  @Override
  public boolean shrink() {
    Lock l = lock.writeLock();
    l.lock();
    try {
      long before = getAllocatedMemory();
      // Stops when the engine shrinks, memory drops, or nothing more can be evicted.
      while (!storageEngine.shrink() && getAllocatedMemory() == before && evictByClock(true)) {
        // each eviction leaves the engine more room to move its top page into
      }
      return getAllocatedMemory() < before;
    } finally {
      l.unlock();
    }
  }

  @Override
  public void destroy() {
    Lock l = lock.writeLock();
    l.lock();
    try {
      // Afterwards capacity is 0 and the table is gone.
      storageEngine.destroy();
      if (tablePage != null) {
        tableSource.free(tablePage);
      }
      tablePage = null;
      table = null;
      capacity = 0;
      size = 0;
    } finally {
      l.unlock();
    }
  }

  @Override
  public boolean updateEncoding(int hashCode, long oldEncoding, long newEncoding, long mask) {
    // Probes like find: it stops at a never-used slot, passes tombstones, and checks at most
    // capacity slots.
    int slot = indexFor(hashCode);
    for (int n = 0; n < capacity && (status(slot) & (PRESENT | REMOVED)) != 0; n++, slot = (slot + 1) & (capacity - 1)) {
      if ((status(slot) & PRESENT) != 0 && hash(slot) == hashCode && encoding(slot) == oldEncoding) {
        // Only the bits in mask change; the rest of the old encoding stays.
        table.putLong(slot * SLOT_SIZE + ENCODING, (oldEncoding & ~mask) | (newEncoding & mask));
        return true;
      }
    }
    return false;
  }

  /**
   * Evicts the mapping in table slot {@code index}. Subclasses may refuse (return false), the clock then moves on.
   *
   * @param shrink true when evicting to give memory back rather than to make room for a write
   * @return {@code true} if the mapping was evicted
   */
  public boolean evict(int index, boolean shrink) {
    Lock l = lock.writeLock();
    l.lock();
    try {
      // An empty or removed slot has nothing to evict.
      if ((status(index) & PRESENT) == 0) {
        return false;
      }
      removeAt(index);
      return true;
    } finally {
      l.unlock();
    }
  }

  /**
   * Called, with the write lock held, when the storage engine has no room for a mapping; the write is retried when
   * this returns. Evicts one mapping in clock order.
   *
   * @throws OversizeMappingException if nothing can be evicted
   */
  protected void storageEngineFailure(Object failure) {
    // writeMapping retries after each eviction; the exception is what ends that loop when nothing
    // is left.
    if (!evictByClock(false)) {
      throw new OversizeMappingException("Storage engine failed to store mapping for " + failure + " and nothing could be evicted");
    }
  }

  /**
   * Called after a new mapping is installed in {@code slot}.
   */
  protected void added(int slot) {
  }

  /**
   * Called after the mapping in {@code slot} is removed, evicted or cleared.
   */
  protected void removed(int slot) {
  }

  /**
   * Moves the clock hand to the next mapping to evict: unpinned and not read or updated since the hand last passed.
   *
   * @return its table slot, or -1 if there is none
   */
  protected int getEvictionIndex() {
    // Two full sweeps: the first may only clear ACCESSED bits, and the second then finds a
    // candidate.
    for (int n = 0; size > 0 && n < 2 * capacity; n++) {
      int i = clockHand;
      clockHand = (i + 1) & (capacity - 1);
      int status = status(i);
      if ((status & PRESENT) == 0 || (status & Metadata.PINNED) != 0 || i == writingSlot) {
        continue;
      } else if ((status & ACCESSED) != 0) {
        setStatus(i, status & ~ACCESSED);
      } else {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return the page holding the table
   */
  protected Page getTablePage() {
    return tablePage;
  }

  /**
   * Takes a page holding a table written earlier by this class, over the storage engine's present mappings, as the
   * table of a segment that has none; {@link #added} is called for each mapping in it.
   */
  protected void setTablePage(Page page) {
    tablePage = page;
    table = page.asByteBuffer();
    // The page size must be a power-of-two multiple of SLOT_SIZE for the probe mask to work.
    capacity = page.size() / SLOT_SIZE;
    clockHand = 0;
    // Counts first so the added hooks see the full size.
    for (int i = 0; i < capacity; i++) {
      if ((status(i) & PRESENT) != 0) {
        size++;
      } else if ((status(i) & REMOVED) != 0) {
        removedSlots++;
      }
    }
    for (int i = 0; i < capacity; i++) {
      if ((status(i) & PRESENT) != 0) {
        added(i);
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected V getAtTableOffset(int index) {
    return (V) storageEngine.readValue(encoding(index));
  }

  @SuppressWarnings("unchecked")
  protected Map.Entry<K, V> getEntryAtTableOffset(int index) {
    return new SimpleImmutableEntry<K, V>((K) storageEngine.readKey(encoding(index), hash(index)), getAtTableOffset(index));
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return new AbstractSet<Entry<K, V>>() {
      @Override
      public Iterator<Entry<K, V>> iterator() {
        return new SnapshotIterator<Entry<K, V>>(true) {
          @Override
          Entry<K, V> get(Entry<K, V> entry) {
            return entry;
          }
        };
      }

      @Override
      public int size() {
        return size;
      }
    };
  }

  @Override
  public Set<K> keySet() {
    return new AbstractSet<K>() {
      @Override
      public Iterator<K> iterator() {
        return new SnapshotIterator<K>(false) {
          @Override
          K get(Entry<K, V> entry) {
            return entry.getKey();
          }
        };
      }

      @Override
      public int size() {
        return size;
      }

      @Override
      public boolean contains(Object o) {
        return containsKey(o);
      }

      @Override
      public boolean remove(Object o) {
        return AbstractOffHeapClockCache.this.remove(o) != null;
      }
    };
  }

  private boolean evictByClock(boolean shrink) {
    // At most size tries, since evict may refuse each index offered.
    for (int n = size; n > 0; n--) {
      int index = getEvictionIndex();
      if (index < 0) {
        return false;
      } else if (evict(index, shrink)) {
        return true;
      }
    }
    return false;
  }

  private long writeMapping(K key, V value, int hash, int metadata) {
    // Retries until the engine stores the mapping or storageEngineFailure throws.
    while (true) {
      Long encoding = storageEngine.writeMapping(key, value, hash, metadata);
      if (encoding != null) {
        return encoding;
      }
      storageEngineFailure(key);
    }
  }

  /**
   * Makes sure the table has a free slot and stays at most half full: grows it, or rehashes it when removed slots
   * crowd it. When a larger table cannot be had, one mapping is evicted instead.
   */
  private void ensureRoom() {
    // Keeps present slots plus tombstones at most half the table. For example, with capacity 16,
    // size 7 and no tombstones, (7+0+1)×2 = 16 passes. With one tombstone it is 18, and since
    // (7+1)×2 = 16 is not over 16, the table is rehashed at the same size.
    if ((size + removedSlots + 1) * 2 <= capacity) {
      return;
    }
    boolean grow = (size + 1) * 2 > capacity;
    // A rehash at the same size only clears tombstones; growth doubles the slots.
    if (!allocateTable(grow ? capacity * 2 : capacity)) {
      if (grow) {
        evictByClock(false);
      }
      if (size == capacity) {
        throw new OversizeMappingException("Table is full of pinned mappings");
      }
    }
  }

  private boolean allocateTable(int slots) {
    // Beyond MAX_CAPACITY nothing is allocated, so slots × SLOT_SIZE stays within int.
    Page page = slots > MAX_CAPACITY ? null : tableSource.allocate(slots * SLOT_SIZE, tableAllocationsSteal, false, null);
    if (page == null) {
      return false;
    }
    ByteBuffer oldTable = table;
    int oldCapacity = capacity;
    Page oldPage = tablePage;
    table = page.asByteBuffer();
    tablePage = page;
    capacity = slots;
    // The new page is zeroed, as its contents are not assumed.
    for (int i = 0; i < slots * SLOT_SIZE; i += 8) {
      table.putLong(i, 0L);
    }
    // Only present mappings move, with their status, metadata and ACCESSED bit; tombstones are
    // dropped.
    for (int i = 0; i < oldCapacity; i++) {
      int status = oldTable.getInt(i * SLOT_SIZE);
      if ((status & PRESENT) != 0) {
        int hash = oldTable.getInt(i * SLOT_SIZE + HASH);
        int slot = indexFor(hash);
        // The new table has no tombstones, so a zero status is a free slot.
        while (status(slot) != 0) {
          slot = (slot + 1) & (slots - 1);
        }
        setSlot(slot, status, hash, oldTable.getLong(i * SLOT_SIZE + ENCODING));
      }
    }
    removedSlots = 0;
    // Slot numbers change in a new table, so the clock starts again.
    clockHand = 0;
    // Freed only after every mapping has been copied out.
    if (oldPage != null) {
      tableSource.free(oldPage);
    }
    return true;
  }

  private int find(Object key, int hash) {
    int slot = indexFor(hash);
    // Bounded by capacity, so a table with no never-used slot still ends the search.
    for (int n = 0; n < capacity; n++, slot = (slot + 1) & (capacity - 1)) {
      int status = status(slot);
      // A never-used slot ends the chain; tombstones do not.
      if ((status & (PRESENT | REMOVED)) == 0) {
        return -1;
      } else if ((status & PRESENT) != 0 && hash(slot) == hash && storageEngine.equalsKey(key, encoding(slot))) {
        return slot;
      }
    }
    return -1;
  }

  private void removeAt(int slot) {
    storageEngine.freeMapping(encoding(slot), hash(slot), true);
    // Tombstone rather than zero, keeping later slots in the probe chain reachable.
    setStatus(slot, REMOVED);
    size--;
    removedSlots++;
    removed(slot);
  }

  private int setMetadata(int slot, int mask, int values) {
    int status = status(slot);
    mask &= ~RESERVED;
    setStatus(slot, (status & ~mask) | (values & mask));
    return status & ~RESERVED;
  }

  @SuppressWarnings("unchecked")
  private V readValue(int slot) {
    return (V) storageEngine.readValue(encoding(slot));
  }

  private int indexFor(int hash) {
    // Multiplies, then folds the high bits down, so the low bits kept by the mask depend on the
    // whole hash.
    int h = hash * 0x9E3779B9;
    return (h ^ (h >>> 16)) & (capacity - 1);
  }

  private int status(int slot) {
    return table.getInt(slot * SLOT_SIZE);
  }

  private int hash(int slot) {
    return table.getInt(slot * SLOT_SIZE + HASH);
  }

  private long encoding(int slot) {
    return table.getLong(slot * SLOT_SIZE + ENCODING);
  }

  private void setStatus(int slot, int status) {
    table.putInt(slot * SLOT_SIZE, status);
  }

  private void setSlot(int slot, int status, int hash, long encoding) {
    table.putInt(slot * SLOT_SIZE, status);
    table.putInt(slot * SLOT_SIZE + HASH, hash);
    table.putLong(slot * SLOT_SIZE + ENCODING, encoding);
  }

  /**
   * Iterates over the mappings held when the iteration started; removal goes to the segment.
   */
  private abstract class SnapshotIterator<T> implements Iterator<T> {

    private final Iterator<Entry<K, V>> entries;
    private Entry<K, V> last;

    @SuppressWarnings("unchecked")
    SnapshotIterator(boolean values) {
      // Built under the read lock. Later changes are not seen, and no lock is held while
      // iterating.
      List<Entry<K, V>> snapshot = new ArrayList<Entry<K, V>>(size);
      Lock l = lock.readLock();
      l.lock();
      try {
        for (int i = 0; i < capacity; i++) {
          if ((status(i) & PRESENT) != 0) {
            // The key set skips reading values.
            snapshot.add(values ? getEntryAtTableOffset(i)
                : new SimpleImmutableEntry<K, V>((K) storageEngine.readKey(encoding(i), hash(i)), null));
          }
        }
      } finally {
        l.unlock();
      }
      this.entries = snapshot.iterator();
    }

    abstract T get(Entry<K, V> entry);

    @Override
    public boolean hasNext() {
      return entries.hasNext();
    }

    @Override
    public T next() {
      last = entries.next();
      return get(last);
    }

    @Override
    public void remove() {
      // Only once per next().
      if (last == null) {
        throw new IllegalStateException();
      }
      // Removes by key, so the present mapping goes even if its value changed since the snapshot.
      AbstractOffHeapClockCache.this.remove(last.getKey());
      last = null;
    }
  }
}
