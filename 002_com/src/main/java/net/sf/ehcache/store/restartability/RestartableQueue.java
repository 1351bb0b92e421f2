package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.RestartableMap;
import com.symelia.offheapstore.storage.portability.Portability;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A queue kept in a restart store under its identifier: each item is stored under the next "mod", a number that
 * rises with every add, and stays there until it is removed by its mod. Replay refills it and carries the numbering on
 * past the highest mod replayed, so the mods give the order of the items across restarts.
 */
public class RestartableQueue<T> extends RestartableMap<Long, T, ByteBuffer, ByteBuffer, ByteBuffer> {

  private final Portability<T> portability;
  private final AtomicLong nextMod = new AtomicLong();
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  public RestartableQueue(ByteBuffer identifier, RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> store, Portability<T> portability,
                          boolean synchronous) {
    super(identifier, store, synchronous);
    this.portability = portability;
  }

  /**
   * Appends the item, under the write lock.
   */
  public void add(T item) {
    writeLock().lock();
    try {
      // The mod is taken under the write lock, so holders of the read lock never see an add
      // halfway done.
      put(nextMod.getAndIncrement(), item);
    } finally {
      writeLock().unlock();
    }
  }

  public Lock readLock() {
    return lock.readLock();
  }

  public Lock writeLock() {
    return lock.writeLock();
  }

  /**
   * The mods of the items queued now, oldest first.
   */
  public Iterator<Long> modIterator() {
    // The TreeSet copy sorts the mods and is a snapshot, so removals during iteration do not
    // disturb it.
    return new TreeSet<Long>(keySet()).iterator();
  }

  /**
   * The item of that mod, or null once it is removed.
   */
  public T getValue(long mod) {
    return get(mod);
  }

  public T removeValue(long mod) {
    return remove(mod);
  }

  @Override
  protected void replayPut(Long mod, T item) {
    super.replayPut(mod, item);
    // Replay may arrive in any order. After mods 3, 7 and 5, the next add gets 8.
    if (mod >= nextMod.get()) {
      nextMod.set(mod + 1);
    }
  }

  @Override
  protected ByteBuffer encodeKey(Long mod) {
    ByteBuffer buffer = ByteBuffer.allocate(8);
    // The absolute put leaves the position at 0, so the buffer reads whole without a flip.
    buffer.putLong(0, mod);
    return buffer;
  }

  @Override
  protected ByteBuffer encodeValue(T item) {
    return portability.encode(item);
  }

  @Override
  protected Long decodeKey(ByteBuffer rKey) {
    return rKey.getLong(rKey.position());
  }

  @Override
  protected T decodeValue(ByteBuffer rValue) {
    // The duplicate has its own position, so decoding leaves the stored buffer's position
    // unchanged.
    return portability.decode(rValue.duplicate());
  }

  @Override
  protected long keyByteSize(Long mod, ByteBuffer encodedKey) {
    // Sizes are the encoded capacities, which is 8 bytes for every key.
    return encodedKey.capacity();
  }

  @Override
  protected long valueByteSize(T item, ByteBuffer encodedValue) {
    return encodedValue.capacity();
  }
}
