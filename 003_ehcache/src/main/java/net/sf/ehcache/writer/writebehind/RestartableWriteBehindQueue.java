package net.sf.ehcache.writer.writebehind;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RestartableObject;

import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.store.restartability.RestartableQueue;
import net.sf.ehcache.writer.writebehind.operations.SingleOperation;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

/**
 * Restartable WriteBehindQueue
 */
public class RestartableWriteBehindQueue extends AbstractWriteBehindQueue implements RestartableObject<ByteBuffer, ByteBuffer, ByteBuffer> {

    private final RestartableWriteBehindQueueBackend backend;

    /**
     * Create a WriteBehindQueue backed by the given restart store
     *
     * @param cacheConfiguration config details
     * @param index the position of this queue with respect to other queues for this cache
     * @param cacheStore cache store for which to construct this queue
     * @param serializablePortability system Java serialization based portability
     */
    public RestartableWriteBehindQueue(final CacheConfiguration cacheConfiguration, final int index,
                                       final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> cacheStore,
                                       SerializablePortability serializablePortability) {
      super(cacheConfiguration);
      // Each cache and index pair gives a distinct restart-store identifier, so several queues for
      // one cache replay into separate queues.
      backend = new RestartableWriteBehindQueueBackend(createId(cacheConfiguration.getName(), index),
          cacheStore, createPortability(cacheConfiguration, serializablePortability),
          cacheConfiguration.getPersistenceConfiguration().getSynchronousWrites());
    }

    /**
     * Create a WriteBehindQueue and register it with the given restartability instance
     *
     * @param cacheConfiguration config details
     * @param index the position of this queue with respect to other queues for this cache
     * @param ehcacheRestartability restartability instance for which to construct this queue
     */
    public RestartableWriteBehindQueue(final CacheConfiguration cacheConfiguration, final int index,
                                       final EhcacheRestartability ehcacheRestartability) {
      this(cacheConfiguration, index, ehcacheRestartability.getCacheStore(), ehcacheRestartability.getRestartablePortability());
      // The queue registers itself only after the backend is built, so replay into the backend
      // cannot hit a null field.
      ehcacheRestartability.registerRestartableCacheObject(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<SingleOperation> quarantineItems() {
      // The returned view is live: removing an item from it removes the operation from the
      // persistent queue. Items added after this call are not part of the view.
      return this.backend.getListView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reinsertUnprocessedItems(final List<SingleOperation> operations) {
      // Intentionally a no-op for this queue
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void addItem(final SingleOperation operation) {
      this.backend.add(operation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getQueueSize() {
      return this.backend.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ObjectManagerStripe<ByteBuffer,ByteBuffer,ByteBuffer> getObjectManagerStripe() {
      return this.backend.getObjectManagerStripe();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer getId() {
      return this.backend.getId();
    }

    private static Portability<SingleOperation> createPortability(final CacheConfiguration cacheConfiguration,
                                                                  final SerializablePortability serializablePortability) {
      return new SingleOperationPortability(cacheConfiguration, serializablePortability);
    }

    private static ByteBuffer createId(final String cacheName, final int index) {
      return EhcacheRestartability.getWriteBehindIdentifier(cacheName, index);
    }

    /**
     * Elements are keyed by a long mod number; the list view below maps list positions onto those
     * numbers.
     */
    private class RestartableWriteBehindQueueBackend extends RestartableQueue<SingleOperation> {

      public RestartableWriteBehindQueueBackend(final ByteBuffer id,
                                                final RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> restartability,
                                                final Portability<SingleOperation> portability,
                                                final boolean synchronous) {
        super(id, restartability, portability, synchronous);
      }

      private List<SingleOperation> getListView() {
        return new ListView();
      }

      /**
       * A crude List view suitable only for the use in quarantineItems()
       * that snapshots the current queue state at construction
       * time and hence provides a weak guarantee about what is removed.  In
       * particular, as long as you only call remove on elements that were in
       * the queue at construction, then you are safe (will not remove newly
       * added elements).
       */
      private class ListView extends AbstractList<SingleOperation> {

        private List<Long> modList = new ArrayList<Long>();

        private ListView() {
          // The read lock makes the mod snapshot match one consistent queue state, with no
          // half-applied add or remove.
          readLock().lock();
          try {
            final Iterator<Long> modIterator = modIterator();
            while (modIterator.hasNext()) {
              Long mod = modIterator.next();
              assert mod != null;
              modList.add(mod);
            }
          } finally {
            readLock().unlock();
          }
        }

        @Override
        public SingleOperation get(int index) {
          readLock().lock();
          try {
            // A mod removed by another path after the snapshot may give no value here, so the
            // result can be null.
            return getValue(modList.get(index));
          } finally {
            readLock().unlock();
          }
        }

        @Override
        public SingleOperation remove(int index) {
          writeLock().lock();
          try {
            // Bumping modCount makes AbstractList iterators that are open on this view fail fast
            // after a removal.
            modCount++;
            // Removing by mod rather than by position ensures that elements added after the
            // snapshot are never removed.
            long mod = modList.remove(index);
            return removeValue(mod);
          } finally {
            writeLock().unlock();
          }
        }

        @Override
        public int size() {
          return this.modList.size();
        }
      }
    }
}
