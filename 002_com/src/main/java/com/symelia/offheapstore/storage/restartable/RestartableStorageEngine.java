package com.symelia.offheapstore.storage.restartable;

import com.symelia.frs.RestartStore;
import com.symelia.frs.Transaction;
import com.symelia.frs.TransactionException;
import com.symelia.frs.object.ObjectManagerEntry;
import com.symelia.frs.object.ObjectManagerSegment;
import com.symelia.frs.object.SimpleObjectManagerEntry;
import com.symelia.offheapstore.Segment;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.listener.RuntimeStorageEngineListener;
import com.symelia.offheapstore.storage.listener.StorageEngineListener;
import com.symelia.offheapstore.util.Factory;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;

/**
 * A storage engine that keeps each value as a {@link LinkedNode} in a delegate engine and commits every write and
 * removal to a restart store under one identifier. It is also the object-manager segment of its map segment: the
 * nodes of the mappings the log knows form a list in LSN order, whose head is the lowest LSN, and a replayed record
 * is put back into the map segment without being logged again.
 * <p>
 * In the log a key is its raw hash followed by the key's bytes, and a value is the node form of the value's bytes
 * (see {@link #encodeValue}). Every call but the replay comes under the map segment's lock.
 */
public class RestartableStorageEngine<T extends OffHeapBufferStorageEngine<K, LinkedNode<V>>, I, K, V>
    implements StorageEngine<K, V>, StorageEngine.Owner, ListenableStorageEngine<K, V>, ObjectManagerSegment<I, ByteBuffer, ByteBuffer> {

  public static <T extends OffHeapBufferStorageEngine<K, LinkedNode<V>>, I, K, V> Factory<RestartableStorageEngine<T, I, K, V>> createFactory(
      final I identifier, final RestartStore<I, ByteBuffer, ByteBuffer> store, final Factory<T> delegateFactory, final boolean synchronous) {
    return new Factory<RestartableStorageEngine<T, I, K, V>>() {
      @Override
      public RestartableStorageEngine<T, I, K, V> newInstance() {
        return new RestartableStorageEngine<T, I, K, V>(identifier, store, delegateFactory.newInstance(), synchronous);
      }
    };
  }

  public static ByteBuffer encodeKey(ByteBuffer binaryKey, int keyHashCode) {
    // The raw hash goes in 4 leading bytes, then the key. For example, a 5-byte key gives a 9-byte
    // log key whose position is 0 after flip.
    ByteBuffer frsKey = ByteBuffer.allocate(4 + binaryKey.remaining());
    frsKey.putInt(keyHashCode).put(binaryKey.duplicate());
    frsKey.flip();
    return frsKey;
  }

  /**
   * The node form of a value's bytes, without neighbours.
   */
  public static ByteBuffer encodeValue(ByteBuffer binaryValue, long lsn, int metadata) {
    return LinkedNode.encode(binaryValue, lsn, -1, -1, metadata);
  }

  /**
   * @return the key's bytes alone
   */
  public static ByteBuffer decodeKey(ByteBuffer frsKey) {
    return from(frsKey, 4);
  }

  /**
   * @return the value's bytes alone
   */
  public static ByteBuffer decodeValue(ByteBuffer frsValue) {
    return from(frsValue, LinkedNode.HEADER);
  }

  /**
   * @return the key's raw hash code
   */
  public static int extractHashcode(ByteBuffer frsKey) {
    // An absolute read, so the log key's position is not moved.
    return frsKey.getInt(frsKey.position());
  }

  private static ByteBuffer from(ByteBuffer buffer, int offset) {
    // The caller's position is untouched. The slice starts offset bytes past it.
    ByteBuffer d = buffer.duplicate();
    d.position(d.position() + offset);
    return d.slice();
  }

  private final I identifier;
  private final RestartStore<I, ByteBuffer, ByteBuffer> store;
  private final T delegate;
  private final boolean synchronous;
  private final List<RuntimeStorageEngineListener<? super K, ? super V>> listeners = new CopyOnWriteArrayList<RuntimeStorageEngineListener<? super K, ? super V>>();
  private Owner owner;
  /**
   * -1 when the list is empty. Both always change together between empty and non-empty.
   */
  private long head = -1;
  private long tail = -1;
  /**
   * The number of linked nodes, which is what size() reports.
   */
  private long count;
  /**
   * The mapping being committed, which the log's put for it finds.
   */
  private long pending = -1;
  /**
   * The LSN of the record being replayed, else -1.
   */
  private long replayLsn = -1;
  private ObjectManagerEntry<I, ByteBuffer, ByteBuffer> compactingEntry;
  private long compactingEncoding;

  public RestartableStorageEngine(I identifier, RestartStore<I, ByteBuffer, ByteBuffer> store, T delegate, boolean synchronous) {
    this.identifier = identifier;
    this.store = store;
    this.delegate = delegate;
    this.synchronous = synchronous;
  }

  @Override
  public Long writeMapping(K key, V value, int hash, int metadata) {
    // The delegate stores the node with no LSN and no neighbours. node(encoding) then reads it
    // back with a context so links can be written in place.
    Long encoding = delegate.writeMapping(key, new LinkedNode<V>(value, metadata), hash, metadata);
    if (encoding == null) {
      return null;
    }
    LinkedNode<V> node = node(encoding);
    ByteBuffer binaryKey = delegate.readKeyBuffer(encoding);
    // A replayed record is linked with its logged LSN and is not logged again.
    if (replayLsn >= 0) {
      linkLast(encoding, node, replayLsn);
    } else {
      // Set before commit, because the log's put callback must find this mapping to link it. The
      // finally block clears it even on failure.
      pending = encoding;
      try {
        // The logged value carries LSN 0 and no neighbours. The real LSN lives only in the
        // in-memory node.
        commit(store.beginTransaction(synchronous).put(identifier, encodeKey(binaryKey, hash), encodeValue(node.getValueBuffer(), 0L, metadata)));
      } catch (RuntimeException e) {
        // The node is read afresh, since put may have linked it after the node above was read with
        // LSN -1. The mapping is then freed as a removal and the failure rethrown.
        unlink(node(encoding));
        delegate.freeMapping(encoding, hash, true);
        throw e;
      } finally {
        pending = -1;
      }
    }
    // Listeners hear of the write only once it is logged or replayed.
    for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
      listener.written(key, value, binaryKey.duplicate(), node.getValueBuffer(), metadata, hash, encoding);
    }
    return encoding;
  }

  /**
   * A removal (not an overwrite) is committed to the log.
   */
  @Override
  public void freeMapping(long encoding, int hash, boolean removal) {
    // Unlinked first, while its neighbours' encodings are still readable from the node.
    unlink(node(encoding));
    // The key is read before the delegate frees the record, whose bytes may then be reused.
    ByteBuffer binaryKey = delegate.readKeyBuffer(encoding);
    delegate.freeMapping(encoding, hash, removal);
    for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
      listener.freed(encoding, hash, binaryKey.duplicate(), removal);
    }
    // An overwrite logs no removal: the new value's put for the same key follows.
    if (removal) {
      commit(store.beginTransaction(synchronous).remove(identifier, encodeKey(binaryKey, hash)));
    }
  }

  @Override
  public V readValue(long encoding) {
    return node(encoding).getValue();
  }

  @Override
  public K readKey(long encoding, int hashCode) {
    return delegate.readKey(encoding, hashCode);
  }

  @Override
  public boolean equalsKey(Object key, long encoding) {
    return delegate.equalsKey(key, encoding);
  }

  /**
   * Deletes the identifier's records from the log.
   */
  @Override
  public void clear() {
    // The log delete comes first. If it throws, the local state is left untouched.
    commit(store.beginTransaction(synchronous).delete(identifier));
    delegate.clear();
    head = -1;
    tail = -1;
    count = 0;
    for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
      listener.cleared();
    }
  }

  @Override
  public long getAllocatedMemory() {
    return delegate.getAllocatedMemory();
  }

  @Override
  public long getOccupiedMemory() {
    return delegate.getOccupiedMemory();
  }

  @Override
  public void bind(Owner owner) {
    this.owner = owner;
    // The delegate reports record moves to this engine, which fixes the list and then tells the
    // real owner.
    delegate.bind(this);
  }

  @Override
  public void destroy() {
    delegate.destroy();
  }

  @Override
  public boolean shrink() {
    return delegate.shrink();
  }

  /**
   * A node the delegate moved keeps its place in the list.
   */
  @Override
  public boolean updateEncoding(int hashCode, long oldEncoding, long newEncoding, long mask) {
    // If the map does not hold the mapping, the list is left untouched.
    if (!owner.updateEncoding(hashCode, oldEncoding, newEncoding, mask)) {
      return false;
    }
    // Read at the new place: the moved record carries its LSN and its links to neighbours.
    LinkedNode<V> node = node(newEncoding);
    if (head == oldEncoding) {
      head = newEncoding;
    } else if (node.getPrevious() >= 0) {
      node(node.getPrevious()).setNext(newEncoding);
    }
    if (tail == oldEncoding) {
      tail = newEncoding;
    } else if (node.getNext() >= 0) {
      node(node.getNext()).setPrevious(newEncoding);
    }
    // Keeps a held compaction entry pointing at the node, so updateLsn finds it after a move.
    if (compactingEntry != null && compactingEncoding == oldEncoding) {
      compactingEncoding = newEncoding;
    }
    for (RuntimeStorageEngineListener<? super K, ? super V> listener : listeners) {
      listener.copied(hashCode, oldEncoding, newEncoding, node.getMetadata());
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void registerListener(StorageEngineListener<? super K, ? super V> listener) {
    if (listener instanceof RuntimeStorageEngineListener<?, ?>) {
      listeners.add((RuntimeStorageEngineListener<? super K, ? super V>) listener);
    }
  }

  /**
   * The log's put for the mapping being committed: it now has this LSN.
   */
  @Override
  public void put(int hash, ByteBuffer frsKey, ByteBuffer frsValue, long lsn) {
    // The store must call this only while writeMapping is committing.
    if (pending < 0) {
      throw new AssertionError("Couldn't locate already put key");
    }
    linkLast(pending, node(pending), lsn);
  }

  /**
   * Puts the record into the map segment, unlogged, with its LSN; whatever the segment's put throws (no room) leaves
   * nothing behind, so the replay can be retried.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void replayPut(int hash, ByteBuffer frsKey, ByteBuffer frsValue, long lsn) {
    // Decoded before the lock is taken. The segment's put reaches writeMapping, which sees
    // replayLsn and skips logging.
    K key = (K) delegate.getKeyPortability().decode(decodeKey(frsKey));
    LinkedNode<V> node = (LinkedNode<V>) delegate.getValuePortability().decode(frsValue.duplicate());
    // The bound owner must be the map segment itself.
    Segment<K, V> segment = (Segment<K, V>) owner;
    Lock lock = segment.getLock().writeLock();
    lock.lock();
    try {
      replayLsn = lsn;
      segment.put(key, node.getValue(), node.getMetadata());
    } finally {
      // Reset even on failure, so later writes are logged normally.
      replayLsn = -1;
      lock.unlock();
    }
  }

  /**
   * Nothing to do: {@link #freeMapping} already unlinked the node.
   */
  @Override
  public void remove(int hash, ByteBuffer frsKey) {
  }

  @Override
  public Long getLowestLsn() {
    Lock lock = readLock();
    lock.lock();
    try {
      // The head has the lowest LSN because the list is kept in LSN order. An empty list gives
      // null.
      return head < 0 ? null : node(head).getLsn();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Long getLsn(int hash, ByteBuffer frsKey) {
    ByteBuffer binaryKey = decodeKey(frsKey);
    Lock lock = readLock();
    lock.lock();
    try {
      // A linear walk of the list. The hash is compared first, then the key bytes, with
      // ByteBuffer.equals comparing the remaining bytes.
      for (long e = head; e >= 0;) {
        LinkedNode<V> node = node(e);
        if (delegate.readKeyHash(e) == hash && delegate.readKeyBuffer(e).equals(binaryKey)) {
          return node.getLsn();
        }
        e = node.getNext();
      }
      return null;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Offers the lowest-LSN mapping; the segment's write lock stays held until its release.
   */
  @Override
  public ObjectManagerEntry<I, ByteBuffer, ByteBuffer> acquireCompactionEntry(long ceilingLsn) {
    Lock lock = ((Segment<?, ?>) owner).getLock().writeLock();
    // The lock is held after return and is undone only by releaseCompactionEntry. It is unlocked
    // here only when nothing is offered.
    lock.lock();
    LinkedNode<V> node = head < 0 ? null : node(head);
    // Only a head strictly below ceilingLsn is offered.
    if (node == null || node.getLsn() >= ceilingLsn) {
      lock.unlock();
      return null;
    }
    compactingEncoding = head;
    // Like writeMapping, the entry's value is logged with LSN 0 and no neighbours.
    compactingEntry = new SimpleObjectManagerEntry<I, ByteBuffer, ByteBuffer>(identifier, encodeKey(delegate.readKeyBuffer(head), delegate.readKeyHash(head)),
        encodeValue(node.getValueBuffer(), 0L, node.getMetadata()), node.getLsn());
    return compactingEntry;
  }

  @Override
  public void releaseCompactionEntry(ObjectManagerEntry<I, ByteBuffer, ByteBuffer> entry) {
    if (entry != compactingEntry) {
      throw new IllegalArgumentException("Released entry is not the same as acquired entry.");
    }
    compactingEntry = null;
    ((Segment<?, ?>) owner).getLock().writeLock().unlock();
  }

  @Override
  public void updateLsn(int hash, ObjectManagerEntry<I, ByteBuffer, ByteBuffer> entry, long newLsn) {
    if (entry != compactingEntry) {
      throw new IllegalArgumentException("Tried to update the LSN on an entry that was not acquired.");
    }
    LinkedNode<V> node = node(compactingEncoding);
    // The node moves to the tail with its new LSN, which must be above every linked LSN to keep
    // the order. count is unchanged overall.
    unlink(node);
    linkLast(compactingEncoding, node, newLsn);
  }

  @Override
  public long size() {
    return count;
  }

  @Override
  public long sizeInBytes() {
    return delegate.getOccupiedMemory();
  }

  private LinkedNode<V> node(long encoding) {
    return delegate.readValue(encoding);
  }

  private Lock readLock() {
    return ((Segment<?, ?>) owner).getLock().readLock();
  }

  /**
   * LSNs reach a segment in rising order, so a node always joins at the tail.
   */
  private void linkLast(long encoding, LinkedNode<V> node, long lsn) {
    node.setLsn(lsn);
    node.setPrevious(tail);
    node.setNext(-1);
    // An empty list makes this node both head and tail.
    if (tail < 0) {
      head = encoding;
    } else {
      node(tail).setNext(encoding);
    }
    tail = encoding;
    count++;
  }

  /**
   * A node without LSN was never linked.
   */
  private void unlink(LinkedNode<V> node) {
    if (node.getLsn() < 0) {
      return;
    }
    // The node's own LSN and links are left as they are. Callers either free it or relink it.
    if (node.getPrevious() < 0) {
      head = node.getNext();
    } else {
      node(node.getPrevious()).setNext(node.getNext());
    }
    if (node.getNext() < 0) {
      tail = node.getPrevious();
    } else {
      node(node.getNext()).setPrevious(node.getPrevious());
    }
    count--;
  }

  private static void commit(Transaction<?, ?, ?> transaction) {
    try {
      transaction.commit();
    } catch (TransactionException e) {
      // Wrapped unchecked so writeMapping's RuntimeException handler can roll the write back.
      throw new RuntimeException(e);
    }
  }
}
