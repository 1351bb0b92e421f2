/*
 * Flushes and shuts down a persistent off-heap disk store, writing a separate index file beside
 * the data file. Both dispose and flush first flush the map and then call persist, so the index is
 * always written after the data it describes. A status compare-and-set makes sure teardown runs
 * only once.
 */
package net.sf.ehcache.store.offheap.disk.persistent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.store.offheap.disk.EhcachePersistentConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;

/**
 * The {@link Store} implementation for off-heap, persistent, disk tier.
 *
 */
public class OffHeapPersistentDiskStore extends OffHeapDiskStore {

    /**
     * Written by persist. FileOutputStream truncates it on each write, so only the latest index is
     * kept.
     */
    private final File indexFile;

    public OffHeapPersistentDiskStore(File dataFile, File indexFile, EhcachePersistentConcurrentOffHeapClockCache map,
                                      RegisteredEventListeners eventService, Pool onDiskPool, final Ehcache cache,
                                      LuceneIndexedSearchManager searchManager) {
        super(dataFile, map, eventService, onDiskPool, cache, searchManager);
        this.indexFile = indexFile;
    }

    @Override
    public synchronized void dispose() {
        // Only the caller that moves the status from alive to shutdown runs the teardown; repeated
        // or concurrent calls return without doing anything.
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            try {
                map.flush();
                persist();
                // The map is closed only after its index has been written, and the pool accessor
                // is unlinked last.
                map.close();
                onDiskPoolAccessor.unlink();
            } catch (IOException e) {
                // The status is already shutdown at this point, so a failed teardown is not
                // retried by a later dispose.
                throw new CacheException("Failed to cleanly dispose the disk store", e);
            }
        }
    }

  @Override
  public synchronized void flush() throws IOException {
    map.flush();
    persist();
  }

  /**
   * Writes the index as one long timestamp followed by the map's own state. OffHeapDiskStoreFactory
   * reads them back in the same order, so the two must change together.
   */
  private synchronized void persist() throws IOException {
        final ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(indexFile));
        // The finally block closes the stream even when map.persist throws, which can leave a
        // partial index on disk.
        try {
            output.writeLong(System.currentTimeMillis());
            map.persist(output);
        } finally {
            output.close();
        }
    }

}
