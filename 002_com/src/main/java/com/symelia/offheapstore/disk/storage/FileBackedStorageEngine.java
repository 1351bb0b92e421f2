package com.symelia.offheapstore.disk.storage;

import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.Persistent;
import com.symelia.offheapstore.disk.persistent.PersistentStorageEngine;
import com.symelia.offheapstore.paging.FreeRanges;
import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.listener.RecoveryStorageEngineListener;
import com.symelia.offheapstore.storage.listener.RuntimeStorageEngineListener;
import com.symelia.offheapstore.storage.listener.StorageEngineListener;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.util.Factory;
import com.symelia.offheapstore.util.MemoryUnit;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Stores each mapping as one record in the data file of a {@link MappedPageSource}: the key's hash, the metadata, the
 * key and value lengths, then the key and value encoded by the portabilities. The encoding of a mapping is the
 * record's offset in the file.
 * <p>
 * Records are carved from pages of the file that this engine takes from the source; a page that no record uses any
 * more goes back. Records reach the file through the writer executor: until then reads take them from memory, and
 * {@link #flush} writes whatever still waits. {@link #persist} saves the pages and their free space, from which
 * {@link #bootstrap} finds the records again.
 */
public class FileBackedStorageEngine<K, V> implements PersistentStorageEngine<K, V>, ListenableStorageEngine<K, V> {

  /**
   * Header offsets: hash at 0, metadata at 4, key length at 8 and value length at 12, for a
   * 16-byte header.
   */
  private static final int METADATA = 4;
  private static final int KEY_LENGTH = 8;
  private static final int VALUE_LENGTH = 12;
  private static final int HEADER = 16;

  /**
   * @param pageSize size of the pages taken from the file, in {@code unit}
   * @param writer runs the writes of records to the file
   * @param fresh false for an engine whose state comes from {@link #bootstrap}; both kinds start empty
   */
  public static <K, V> Factory<FileBackedStorageEngine<K, V>> createFactory(final MappedPageSource source, final int pageSize, final MemoryUnit unit,
      final Portability<? super K> keyPortability, final Portability<? super V> valuePortability, final Executor writer, boolean fresh) {
    return new Factory<FileBackedStorageEngine<K, V>>() {
      @Override
      public FileBackedStorageEngine<K, V> newInstance() {
        return new FileBackedStorageEngine<K, V>(source, unit.toBytes(pageSize), keyPortability, valuePortability, writer);
      }
    };
  }

  private final MappedPageSource source;
  private final long pageSize;
  private final Portability<? super K> keyPortability;
  private final Portability<? super V> valuePortability;
  private final Executor writer;
  /**
   * start to end (exclusive) of the pages taken from the file
   */
  private final TreeMap<Long, Long> pages = new TreeMap<Long, Long>();
  private final FreeRanges free = new FreeRanges();
  /**
   * records not yet written to the file, by address; the write of a record happens under this map's lock, and only
   * while the record is still here
   */
  private final Map<Long, ByteBuffer> pending = new ConcurrentHashMap<Long, ByteBuffer>();
  private final List<RuntimeStorageEngineListener<? super K, ? super V>> listeners = new CopyOnWriteArrayList<RuntimeStorageEngineListener<? super K, ? super V>>();
  private final List<RecoveryStorageEngineListener<? super K, ? super V>> recoveryListeners = new CopyOnWriteArrayList<RecoveryStorageEngineListener<? super K, ? super V>>();
  private long allocated;
  private long occupied;

  public FileBackedStorageEngine(MappedPageSource source, long pageSize, Portability<? super K> keyPortability, Portability<? super V> valuePortability,
      Executor writer) {
    this.source = source;
    // Rounded up to a multiple of 8 so that records carved from a page stay 8-byte aligned. For
    // example, 4100 becomes 4104.
    this.pageSize = align(pageSize);
    this.keyPortability = keyPortability;
    this.valuePortability = valuePortability;
    this.writer = writer;
  }

  @Override
  public Long writeMapping(K key, V value, int hash, int metadata) {
    ByteBuffer binaryKey = keyPortability.encode(key);
    ByteBuffer binaryValue = valuePortability.encode(value);
    int keyLength = binaryKey.remaining();
    int valueLength = binaryValue.remaining();
    // The space taken is aligned: a 5-byte key and a 10-byte value make 31 bytes, which takes 32.
    final long address = allocate(HEADER + keyLength + valueLength);
    if (address < 0) {
      // Null tells the caller the file has no room for this mapping.
      return null;
    }
    final ByteBuffer record = ByteBuffer.allocate(HEADER + keyLength + valueLength);
    // The encodings are duplicated so that their positions are unchanged when they are handed to
    // the listeners below.
    record.putInt(hash).putInt(metadata).putInt(keyLength).putInt(valueLength).put(binaryKey.duplicate()).put(binaryValue.duplicate());
    record.flip();
    // The record waits here before its write is queued, so reads find it at once and the write can
    // match it by identity.
    pending.put(address, record);
    writer.execute(new Runnable() {
      @Override
      public void run() {
        write(address, record);
      }
    });
    for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
      listener.written(key, value, binaryKey.duplicate(), binaryValue.duplicate(), metadata, hash, address);
    }
    return address;
  }

  @Override
  public void freeMapping(long encoding, int hash, boolean removal) {
    // The header is read before the release, because its lengths give the size to free and the
    // address may be reused afterwards.
    ByteBuffer header = read(encoding, 0, HEADER);
    int keyLength = header.getInt(KEY_LENGTH);
    if (!listeners.isEmpty()) {
      ByteBuffer binaryKey = read(encoding, HEADER, keyLength);
      for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
        listener.freed(encoding, hash, binaryKey.duplicate(), removal);
      }
    }
    // The record is removed under the lock that write holds, so a queued write that runs later
    // finds nothing and skips it.
    synchronized (pending) {
      pending.remove(encoding);
    }
    release(encoding, HEADER + keyLength + header.getInt(VALUE_LENGTH));
  }

  @Override
  @SuppressWarnings("unchecked")
  public V readValue(long encoding) {
    ByteBuffer header = read(encoding, 0, HEADER);
    return (V) valuePortability.decode(read(encoding, HEADER + header.getInt(KEY_LENGTH), header.getInt(VALUE_LENGTH)));
  }

  @Override
  @SuppressWarnings("unchecked")
  public K readKey(long encoding, int hashCode) {
    return (K) keyPortability.decode(readKeyBuffer(encoding));
  }

  @Override
  public boolean equalsKey(Object key, long encoding) {
    return keyPortability.equals(key, readKeyBuffer(encoding));
  }

  @Override
  public void clear() {
    releaseAll();
    for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
      listener.cleared();
    }
  }

  @Override
  public long getAllocatedMemory() {
    return allocated;
  }

  @Override
  public long getOccupiedMemory() {
    return occupied;
  }

  /**
   * Records never move, so the owner is not needed.
   */
  @Override
  public void bind(Owner owner) {
  }

  @Override
  public void destroy() {
    releaseAll();
  }

  /**
   * Records never move: only pages left empty are given back, as soon as they are.
   */
  @Override
  public boolean shrink() {
    return false;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void registerListener(StorageEngineListener<? super K, ? super V> listener) {
    // A listener of both kinds goes in both lists.
    if (listener instanceof RuntimeStorageEngineListener) {
      listeners.add((RuntimeStorageEngineListener<? super K, ? super V>) listener);
    }
    if (listener instanceof RecoveryStorageEngineListener) {
      recoveryListeners.add((RecoveryStorageEngineListener<? super K, ? super V>) listener);
    }
  }

  @Override
  public void flush() throws IOException {
    // Waiting records are written before the source flushes, so the flush includes them.
    writePending();
    source.flush();
    for (Persistent p : persistentPortabilities()) {
      p.flush();
    }
  }

  /**
   * Writes the waiting records; the file itself belongs to the source.
   */
  @Override
  public void close() throws IOException {
    writePending();
    for (Persistent p : persistentPortabilities()) {
      p.close();
    }
  }

  @Override
  public void persist(ObjectOutput output) throws IOException {
    // Waiting records reach the file first, so every record inside the saved pages is in the file.
    writePending();
    for (Persistent p : persistentPortabilities()) {
      p.persist(output);
    }
    // Order: portabilities, then pages, then free ranges. Bootstrap reads them in the same order.
    writeRanges(output, pages);
    writeRanges(output, free.asMap());
  }

  /**
   * Takes back the persisted pages from the source and tells the recovery listeners of each record in them.
   */
  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    for (Persistent p : persistentPortabilities()) {
      p.bootstrap(input);
    }
    for (int n = input.readInt(); n > 0; n--) {
      long start = input.readLong();
      long end = input.readLong();
      source.claimRegion(start, end - start);
      pages.put(start, end);
      allocated += end - start;
    }
    // The free ranges were saved already merged, so each is released as it stands.
    for (int n = input.readInt(); n > 0; n--) {
      long start = input.readLong();
      free.release(start, input.readLong());
    }
    // Any address inside a page that is not free is the start of a record. For example, in page
    // [0, 4096) with free [32, 4096), the record at 0 has a 5-byte key and an 11-byte value, so it
    // ends at 32. The walk then jumps to 4096.
    long position = 0;
    for (Map.Entry<Long, Long> page : pages.entrySet()) {
      // Free ranges merge across adjacent pages, so a gap can end inside a later page. Math.max
      // keeps the walk there instead of restarting at that page's start.
      for (position = Math.max(position, page.getKey()); position < page.getValue();) {
        Map.Entry<Long, Long> gap = free.containing(position);
        if (gap != null) {
          position = gap.getValue();
        } else {
          ByteBuffer header = read(position, 0, HEADER);
          // The size is aligned as allocate aligned it, so the step lands on the next record or
          // gap.
          long size = align(HEADER + header.getInt(KEY_LENGTH) + header.getInt(VALUE_LENGTH));
          recovered(position, header);
          // Occupied space is recounted from the records found, while allocated space came from
          // the pages.
          occupied += size;
          position += size;
        }
      }
    }
  }

  private void recovered(long address, ByteBuffer header) {
    if (recoveryListeners.isEmpty()) {
      return;
    }
    int keyLength = header.getInt(KEY_LENGTH);
    final ByteBuffer binaryKey = read(address, HEADER, keyLength);
    final ByteBuffer binaryValue = read(address, HEADER + keyLength, header.getInt(VALUE_LENGTH));
    // Key and value are decoded only if a listener calls for them.
    Callable<K> key = new Callable<K>() {
      @Override
      @SuppressWarnings("unchecked")
      public K call() {
        return (K) keyPortability.decode(binaryKey.duplicate());
      }
    };
    Callable<V> value = new Callable<V>() {
      @Override
      @SuppressWarnings("unchecked")
      public V call() {
        return (V) valuePortability.decode(binaryValue.duplicate());
      }
    };
    for (RecoveryStorageEngineListener<? super K, ? super V> listener : recoveryListeners) {
      // Offset 0 of the header holds the hash.
      listener.recovered(key, value, binaryKey.duplicate(), binaryValue.duplicate(), header.getInt(METADATA), header.getInt(0), address);
    }
  }

  private List<Persistent> persistentPortabilities() {
    // Key portability first, then value, in every method, so that persist and bootstrap stay in
    // step.
    List<Persistent> persistent = new ArrayList<Persistent>(2);
    for (Object p : new Object[] {keyPortability, valuePortability}) {
      if (p instanceof Persistent) {
        persistent.add((Persistent) p);
      }
    }
    return persistent;
  }

  private static void writeRanges(ObjectOutput output, Map<Long, Long> ranges) throws IOException {
    // The count, then one start and end pair per range.
    output.writeInt(ranges.size());
    for (Map.Entry<Long, Long> range : ranges.entrySet()) {
      output.writeLong(range.getKey());
      output.writeLong(range.getValue());
    }
  }

  private void write(long address, ByteBuffer record) {
    synchronized (pending) {
      // The identity check keeps a freed record, or an older record at a reused address, from
      // being written.
      if (pending.get(address) == record) {
        try {
          source.write(record.duplicate(), address);
          pending.remove(address);
        } catch (IOException e) {
          // the record stays waiting: reads still find it, and flush writes it again and reports the failure
        }
      }
    }
  }

  private void writePending() throws IOException {
    synchronized (pending) {
      for (Map.Entry<Long, ByteBuffer> record : pending.entrySet()) {
        source.write(record.getValue().duplicate(), record.getKey());
      }
      pending.clear();
    }
  }

  private ByteBuffer readKeyBuffer(long encoding) {
    return read(encoding, HEADER, read(encoding, 0, HEADER).getInt(KEY_LENGTH));
  }

  /**
   * @return {@code length} bytes at {@code offset} in the record at {@code address}, waiting or written
   */
  private ByteBuffer read(long address, int offset, int length) {
    // A record may not have reached the file yet, so the waiting ones are checked first.
    ByteBuffer record = pending.get(address);
    if (record != null) {
      // The duplicate leaves the shared record's position and limit alone. The slice starts at
      // index 0.
      ByteBuffer part = record.duplicate();
      part.limit(offset + length);
      part.position(offset);
      return part.slice();
    }
    try {
      // The methods that read declare no IOException.
      return source.read(address + offset, length);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @return the address of {@code size} free bytes, now taken, or -1 if the file has no page for them
   */
  private long allocate(long size) {
    long aligned = align(size);
    long address = free.allocate(aligned, Long.MAX_VALUE);
    if (address < 0) {
      // A record larger than pageSize gets a page of its own exact aligned size. With pageSize
      // 4096, a 10000-byte record gets a 10000-byte page.
      long pageBytes = Math.max(pageSize, aligned);
      long page = source.allocateRegion(pageBytes);
      if (page < 0) {
        return -1;
      }
      pages.put(page, page + pageBytes);
      allocated += pageBytes;
      // The new page holds at least the aligned size, so the second allocate finds room.
      free.release(page, page + pageBytes);
      address = free.allocate(aligned, Long.MAX_VALUE);
    }
    occupied += aligned;
    return address;
  }

  /**
   * Frees the record at {@code address} and gives back the pages left empty.
   */
  private void release(long address, long size) {
    long aligned = align(size);
    occupied -= aligned;
    Map.Entry<Long, Long> range = free.release(address, address + aligned);
    // Only pages lying wholly inside the merged free range go back. The keys are copied because
    // pages changes in the loop.
    for (Long start : new ArrayList<Long>(pages.subMap(range.getKey(), range.getValue()).keySet())) {
      long end = pages.get(start);
      if (end <= range.getValue()) {
        // The page's bytes leave the free ranges, so free ranges cover only pages still held.
        free.take(start, end);
        pages.remove(start);
        allocated -= end - start;
        source.freeRegion(start, end - start);
      }
    }
  }

  private void releaseAll() {
    // Queued writes then find nothing and write nothing into regions given back.
    synchronized (pending) {
      pending.clear();
    }
    for (Map.Entry<Long, Long> page : pages.entrySet()) {
      source.freeRegion(page.getKey(), page.getValue() - page.getKey());
    }
    pages.clear();
    free.clear();
    allocated = 0;
    occupied = 0;
  }

  private static long align(long size) {
    // Rounds up to a multiple of 8: 31 becomes 32, and 32 stays 32.
    return (size + 7) & ~7L;
  }
}
