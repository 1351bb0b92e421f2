/*
 * Holds a write-behind queue in a RestartableQueue tied to the cache's RestartStore, so queued
 * write and delete operations are kept through that store. Operations added by the base class go
 * into the backend. When the base class asks for items to process, it gets a list view over a
 * snapshot of the backend's keys, and removing from that view also removes the operation from the
 * backend. The queue's id and object manager stripe come from the backend, and the second
 * constructor registers the queue with the restartability.
 */
package net.sf.ehcache.writer.writebehind;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RestartableObject;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.store.restartability.RestartableQueue;
import net.sf.ehcache.writer.writebehind.operations.SingleOperation;

public class RestartableWriteBehindQueue extends AbstractWriteBehindQueue implements RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> {

  private final RestartableWriteBehindQueueBackend backend;

  /**
   * Builds the backend from three things: an id made from the cache name and queue index, a
   * portability that turns operations into bytes, and the synchronous-writes flag from the cache's
   * persistence configuration.
   */
  public RestartableWriteBehindQueue(CacheConfiguration config, int id, RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> cacheStore,
                       SerializablePortability serializablePortability) {
    super(config);
    this.backend = new RestartableWriteBehindQueueBackend(createId(config.getName(), id), cacheStore, createPortability(config,
                                                                                                                       serializablePortability),
                                           config.getPersistenceConfiguration().getSynchronousWrites());
  }

  /**
   * Registers this queue only after the delegating constructor has built the backend, so the
   * registered object already has its id and stripe.
   */
  public RestartableWriteBehindQueue(CacheConfiguration config, int id, EhcacheRestartability ehcacheRestartability) {
    this(config, id, ehcacheRestartability.getCacheStore(), ehcacheRestartability.getRestartablePortability());
    ehcacheRestartability.registerRestartableCacheObject(this);
  }

  @Override
  protected List<SingleOperation> quarantineItems() {
    // Each call returns a new view over the operations in the backend at that moment; operations
    // added later are not in it.
    return backend.getListView();
  }

  @Override
  protected void addItem(SingleOperation operation) {
    backend.add(operation);
  }

  @Override
  public long getQueueSize() {
    // Counts what is still in the backend, so items handed out by quarantineItems stay counted
    // until they are removed through the view.
    return backend.size();
  }

  @Override
  protected void reinsertUnprocessedItems(List<SingleOperation> items) {
    // noop
  }

  @Override
  public ObjectManagerStripe<ByteBuffer, ByteBuffer, ByteBuffer> getObjectManagerStripe() {
    return this.backend.getObjectManagerStripe();
  }

  @Override
  public ByteBuffer getId() {
    return this.backend.getId();
  }

  private static Portability<SingleOperation> createPortability(CacheConfiguration cacheConfiguration,
                                                       SerializablePortability serializablePortability) {
    return new SingleOperationPortability(cacheConfiguration, serializablePortability);
  }

  private static ByteBuffer createId(String cacheName, int id) {
    return EhcacheRestartability.getWriteBehindIdentifier(cacheName, id);
  }

  private class RestartableWriteBehindQueueBackend extends RestartableQueue<SingleOperation> {
    public RestartableWriteBehindQueueBackend(ByteBuffer id, RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> restartability, Portability<SingleOperation> portability, boolean synchronous) {
      super(id, restartability, portability, synchronous);
    }

    private List<SingleOperation> getListView() {
      return new ListView();
    }

    /**
     * List with fixed positions over the backend: indexes map to keys captured when the view is
     * built, while values are fetched live on each get.
     */
    private class ListView extends AbstractList<SingleOperation> {
      private List<Long> modList;

      /**
       * Copies the keys under the backend's read lock so the snapshot is not taken while a writer
       * changes the backend.
       */
      private ListView() {
        modList = new ArrayList<Long>();

        readLock().lock();
        try {
          Iterator<Long> modIterator = modIterator();
          while (modIterator.hasNext()) {
            Long mod = modIterator.next();
            assert mod != null;
            modList.add(mod);
          }
        } finally {
          readLock().unlock();
        }
      }

      /**
       * Looks up the operation stored for the snapshot key at this index; the bounds come from the
       * snapshot, so an out-of-range index fails in modList.get.
       */
      @Override
      public SingleOperation get(int index) {
        readLock().lock();
        try {
          return getValue(modList.get(index).longValue());
        } finally {
          readLock().unlock();
        }
      }

      /**
       * Takes the write lock because it changes both the snapshot and the backend. Removing index
       * 0 from a three-key view shifts the other keys down, leaves size 2, and deletes that
       * operation from the backend. Bumping AbstractList's modCount keeps its fail-fast iterators
       * consistent: iterator.remove resyncs, while other removals make open iterators throw
       * ConcurrentModificationException.
       */
      @Override
      public SingleOperation remove(int index) {
        writeLock().lock();
        try {
          modCount++;
          long mod = modList.remove(index);
          return removeValue(mod);
        } finally {
          writeLock().unlock();
        }
      }

      /**
       * Size of the snapshot, not of the backend, and read without taking a lock.
       */
      @Override
      public int size() {
        return modList.size();
      }
    }
  }
}
