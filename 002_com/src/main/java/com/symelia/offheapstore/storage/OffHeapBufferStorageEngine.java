/*
 * Encodes the key and value with the portabilities, then has writeMappingBuffers allocate one
 * record and write its header and bytes; the record's address is the encoding the map keeps. Reads
 * find the key right after the header and the value right after the key, using the lengths stored
 * in the header. Listeners hear of each successful write, of each free before the memory goes
 * back, and of each clear. Shrinking needs an owner from bind, since moving a record changes its
 * encoding.
 */
package com.symelia.offheapstore.storage;

import com.symelia.offheapstore.paging.OffHeapStorageArea;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.listener.RuntimeStorageEngineListener;
import com.symelia.offheapstore.storage.listener.StorageEngineListener;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.WriteBackPortability;
import com.symelia.offheapstore.storage.portability.WriteContext;
import com.symelia.offheapstore.util.Factory;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores each mapping, encoded by the key and value portabilities, as one record in an off-heap storage area: the
 * key's hash, the key and value lengths, then the key and value bytes. The encoding of a mapping is the record's
 * address.
 */
public class OffHeapBufferStorageEngine<K, V> implements StorageEngine<K, V>, ListenableStorageEngine<K, V> {

  /**
   * These are offsets inside a record, not sizes: hash at 0, key length at 4, value length at 8,
   * key bytes from 12. A 3-byte key with a 5-byte value takes 20 bytes, with the value at address
   * + 15.
   */
  private static final int KEY_LENGTH = 4;
  private static final int VALUE_LENGTH = 8;
  private static final int HEADER = 12;

  /**
   * Each newInstance builds a separate engine with its own storage area, while every engine draws
   * pages from the same source.
   */
  public static <K, V> Factory<OffHeapBufferStorageEngine<K, V>> createFactory(final PointerSize width, final PageSource source, final int pageSize,
      final Portability<? super K> keyPortability, final Portability<? super V> valuePortability, final boolean thief, final boolean victim) {
    return new Factory<OffHeapBufferStorageEngine<K, V>>() {
      @Override
      public OffHeapBufferStorageEngine<K, V> newInstance() {
        return new OffHeapBufferStorageEngine<K, V>(width, source, pageSize, keyPortability, valuePortability, thief, victim);
      }
    };
  }

  protected final OffHeapStorageArea storageArea;
  /**
   * Stays null until bind; shrink does nothing without it.
   */
  protected Owner owner;
  private final Portability<? super K> keyPortability;
  private final Portability<? super V> valuePortability;
  /**
   * Copy-on-write, so registering a listener while another thread is notifying does not disturb
   * that iteration.
   */
  private final List<RuntimeStorageEngineListener<? super K, ? super V>> listeners = new CopyOnWriteArrayList<RuntimeStorageEngineListener<? super K, ? super V>>();

  public OffHeapBufferStorageEngine(PointerSize width, PageSource source, int pageSize, Portability<? super K> keyPortability, Portability<? super V> valuePortability) {
    this(width, source, pageSize, pageSize, keyPortability, valuePortability, false, false);
  }

  public OffHeapBufferStorageEngine(PointerSize width, PageSource source, int initialPageSize, int maximalPageSize,
      Portability<? super K> keyPortability, Portability<? super V> valuePortability) {
    this(width, source, initialPageSize, maximalPageSize, keyPortability, valuePortability, false, false);
  }

  public OffHeapBufferStorageEngine(PointerSize width, PageSource source, int pageSize, Portability<? super K> keyPortability,
      Portability<? super V> valuePortability, boolean thief, boolean victim) {
    this(width, source, pageSize, pageSize, keyPortability, valuePortability, thief, victim);
  }

  public OffHeapBufferStorageEngine(PointerSize width, PageSource source, int initialPageSize, int maximalPageSize,
      Portability<? super K> keyPortability, Portability<? super V> valuePortability, boolean thief, boolean victim) {
    this.storageArea = new OffHeapStorageArea(width.maximumAddress(), source, initialPageSize, maximalPageSize, thief, victim);
    this.keyPortability = keyPortability;
    this.valuePortability = valuePortability;
  }

  @Override
  public Long writeMapping(K key, V value, int hash, int metadata) {
    ByteBuffer binaryKey = keyPortability.encode(key);
    ByteBuffer binaryValue = valuePortability.encode(value);
    // Null means the area had no room; listeners are told nothing in that case.
    Long encoding = writeMappingBuffers(binaryKey, binaryValue, hash);
    if (encoding != null) {
      for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
        // Each listener gets its own duplicate, so its position and limit changes do not affect
        // the buffers the next listener sees.
        listener.written(key, value, binaryKey.duplicate(), binaryValue.duplicate(), metadata, hash, encoding);
      }
    }
    return encoding;
  }

  @Override
  public void freeMapping(long encoding, int hash, boolean removal) {
    // The key is read only when someone will receive it, and before free, because free hands the
    // record's memory back to the area.
    if (!listeners.isEmpty()) {
      ByteBuffer binaryKey = readKeyBuffer(encoding);
      for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
        listener.freed(encoding, hash, binaryKey.duplicate(), removal);
      }
    }
    free(encoding);
  }

  /**
   * A write-back value portability gets a context that writes longs into the stored value in place.
   */
  @Override
  @SuppressWarnings("unchecked")
  public V readValue(long encoding) {
    if (valuePortability instanceof WriteBackPortability<?>) {
      // The value follows the 12-byte header and the key. With a 3-byte key this is encoding + 15,
      // and setLong(position) writes 8 bytes starting at valueAddress + position.
      final long valueAddress = encoding + HEADER + storageArea.readInt(encoding + KEY_LENGTH);
      return (V) ((WriteBackPortability<? super V>) valuePortability).decode(readValueBuffer(encoding), new WriteContext() {
        @Override
        public void setLong(int position, long value) {
          ByteBuffer bytes = ByteBuffer.allocate(8);
          // The absolute put leaves the position at 0, so all 8 bytes remain to be copied into the
          // area.
          bytes.putLong(0, value);
          storageArea.writeBuffer(valueAddress + position, bytes);
        }

        @Override
        public void flush() {
        }
      });
    }
    return (V) valuePortability.decode(readValueBuffer(encoding));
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
    storageArea.clear();
    for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
      listener.cleared();
    }
  }

  @Override
  public long getAllocatedMemory() {
    return storageArea.getAllocatedMemory();
  }

  @Override
  public long getOccupiedMemory() {
    return storageArea.getOccupiedMemory();
  }

  @Override
  public void bind(Owner owner) {
    this.owner = owner;
  }

  @Override
  public void destroy() {
    // Empties the area like clear does, but tells no listener.
    storageArea.clear();
  }

  /**
   * Moves the records of the area's top page down, telling the owner of each new encoding, and gives the page back.
   */
  @Override
  public boolean shrink() {
    return owner != null && storageArea.shrink(new OffHeapStorageArea.Owner() {
      @Override
      public boolean moved(long from, long to) {
        // The record is already copied, so its hash is read at the new address. A mask of -1 takes
        // every bit from the new encoding. The owner's answer is passed back to the area.
        return owner.updateEncoding(readKeyHash(to), from, to, -1L);
      }
    });
  }

  @Override
  @SuppressWarnings("unchecked")
  public void registerListener(StorageEngineListener<? super K, ? super V> listener) {
    // Listeners of any other kind are dropped without notice.
    if (listener instanceof RuntimeStorageEngineListener) {
      listeners.add((RuntimeStorageEngineListener<? super K, ? super V>) listener);
    }
  }

  public int readKeyHash(long encoding) {
    return storageArea.readInt(encoding);
  }

  public Portability<? super K> getKeyPortability() {
    return keyPortability;
  }

  public Portability<? super V> getValuePortability() {
    return valuePortability;
  }

  public ByteBuffer readKeyBuffer(long encoding) {
    // Reads the key length from the header, then reads exactly that many bytes after the header.
    return storageArea.readBuffer(encoding + HEADER, storageArea.readInt(encoding + KEY_LENGTH));
  }

  protected ByteBuffer readValueBuffer(long encoding) {
    // The key length is needed to skip past the key to the value's start.
    int keyLength = storageArea.readInt(encoding + KEY_LENGTH);
    return storageArea.readBuffer(encoding + HEADER + keyLength, storageArea.readInt(encoding + VALUE_LENGTH));
  }

  /**
   * Stores a record for already encoded key and value.
   *
   * @return the record's address, or null if there is no room for it
   */
  protected Long writeMappingBuffers(ByteBuffer key, ByteBuffer value, int hash) {
    // The key length is captured before writeBuffer runs, so the offset used for the value does
    // not depend on what writing does to the key buffer's position.
    int keyLength = key.remaining();
    // The size is summed as a long, so large lengths cannot wrap around before the area checks
    // them. A negative address means there was no room.
    long address = storageArea.allocate(HEADER + (long) keyLength + value.remaining());
    if (address < 0) {
      return null;
    }
    storageArea.writeInt(address, hash);
    storageArea.writeInt(address + KEY_LENGTH, keyLength);
    // The value is still unwritten here, so this matches the size that was allocated.
    storageArea.writeInt(address + VALUE_LENGTH, value.remaining());
    storageArea.writeBuffer(address + HEADER, key);
    storageArea.writeBuffer(address + HEADER + keyLength, value);
    return address;
  }

  /**
   * Frees the record at {@code address}, telling no listener.
   */
  protected void free(long address) {
    // freeMapping reaches this only after its listeners have read the key.
    storageArea.free(address);
  }
}
