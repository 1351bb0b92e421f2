package net.sf.ehcache.store.offheap.disk.persistent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolableStore;
import net.sf.ehcache.store.offheap.configuration.DerivedDiskConfiguration;
import net.sf.ehcache.store.offheap.disk.EhcachePersistentConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link Store} implementation for off-heap, persistent, disk tier.
 *
 */
public class OffHeapPersistentDiskStore extends OffHeapDiskStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapPersistentDiskStore.class);

    private final File indexFile;

    public static OffHeapPersistentDiskStore create(Ehcache cache, String diskStorePath, Pool<PoolableStore> onDiskPool) {
        if (diskStorePath == null) {
            throw new CacheException(new StringBuilder().append(cache.getName()).append(" Cache: ")
                    .append("Could not create disk store. ").append("This CacheManager configuration does not allow ")
                    .append("creation of DiskStores. ").append("If you wish to create DiskStores, please configure a diskStore path.")
                    .toString());
        } else {
            final File diskPath = new File(diskStorePath);
            if(diskPath.exists() && !diskPath.isDirectory()) {
                throw new CacheException("Store directory \"" + diskPath.getAbsolutePath() + "\" exists and is not a directory.");
            } else if (!diskPath.exists() && !diskPath.mkdirs()) {
                throw new CacheException("Could not create cache directory \"" + diskPath.getAbsolutePath() + "\".");
            } else {
                // '/' is replaced so a name like "a/b" gives "a_b.data" in this directory rather
                // than a subdirectory.
                final File dataFile = new File(diskPath, cache.getName().replace('/', '_') + ".data");
                final File indexFile = new File(diskPath, cache.getName().replace('/', '_') + ".index");
                try {
                    // A path containing this marker always starts empty, even when both files
                    // exist.
                    if ((diskPath.getAbsolutePath().contains("ehcache_auto_created"))) {
                        LOGGER.warn("Data in persistent disk stores is ignored for stores from automatically created directories (they start with ehcache_auto_created).\n" +
                                "Remove diskPersistent or resolve the conflicting disk paths in cache configuration.\n" +
                                "Deleting data file " + dataFile.getAbsolutePath());
                        return createNew(cache, dataFile, indexFile, onDiskPool);
                    } else if (dataFile.isFile() && indexFile.isFile()) {
                        return recoverExisting(cache, dataFile, indexFile, onDiskPool);
                    } else {
                        LOGGER.debug("Missing data and/or index file for {}.  Creating a new empty store.", cache.getName());
                        return createNew(cache, dataFile, indexFile, onDiskPool);
                    }
                } catch (IOException e) {
                    throw new CacheException("Failed to create disk store", e);
                }
            }
        }
    }

    private static OffHeapPersistentDiskStore createNew(Ehcache cache, File dataFile, File indexFile, Pool<PoolableStore> onDiskPool) throws IOException {
      final CacheConfiguration config = cache.getCacheConfiguration();
      final EhcachePersistentConcurrentOffHeapClockCache map = EhcachePersistentConcurrentOffHeapClockCache.create(dataFile,
          cache.getCacheEventNotificationService(), config, new DerivedDiskConfiguration(cache.getName(), getMaxOnDiskSize(cache)));

      OffHeapPersistentDiskStore offHeapPersistentDiskStore =  new OffHeapPersistentDiskStore(dataFile, indexFile, map,
          cache.getCacheEventNotificationService(), onDiskPool, cache);
      // update on disk pool if configured
      if (onDiskPool.getSize() >= 0) {
        // Each entry is read with getQuiet and put back, so that it passes through put and is
        // counted by the on-disk pool.
        Collection keys = offHeapPersistentDiskStore.getKeys();
        for (Object key : keys) {
          Object value = offHeapPersistentDiskStore.getQuiet(key);
          offHeapPersistentDiskStore.put(new Element(key, value));
        }
      }
      return offHeapPersistentDiskStore;
    }

    private static OffHeapPersistentDiskStore recoverExisting(Ehcache cache, File dataFile, File indexFile, Pool<PoolableStore> onDiskPool) throws IOException {
        try {
            final ObjectInputStream input = new ObjectInputStream(new FileInputStream(indexFile));
            try {
                long dataTimestampFromIndex = input.readLong();

                final long dataTimestampFromFile = dataFile.lastModified();
                // Delta is the data file's modification time minus the timestamp stored in the
                // index. Example: index 10_000, data 10_400 gives 400 ms, which is logged and
                // recovered; data 11_500 gives 1_500 ms, over the 1 s limit, so a new empty store
                // is created instead.
                final long delta = dataTimestampFromFile - dataTimestampFromIndex;
                if (delta < 0) {
                    LOGGER.info("The index for data file {} is more recent than the data file itself by {}ms : this is harmless.", dataFile.getName(), -delta);
                } else {
                    if (delta > TimeUnit.SECONDS.toMillis(1)) {
                        LOGGER.warn("The index for data file {} is out of date by {}ms, probably due to an unclean shutdown. Creating a new empty store.", dataFile.getName(), delta);
                        return createNew(cache, dataFile, indexFile, onDiskPool);
                    } else if (delta > 0) {
                        LOGGER.info("The index for data file {} is out of date by {}ms, assuming this small delta is a result of the OS/filesystem.", dataFile.getName(), delta);
                    }
                }

                final CacheConfiguration config = cache.getCacheConfiguration();
                // The stream is closed in the finally block as soon as this returns, so recover
                // must read everything it needs from it before returning.
                final EhcachePersistentConcurrentOffHeapClockCache map = EhcachePersistentConcurrentOffHeapClockCache.recover(input, dataFile,
                        cache.getCacheEventNotificationService(), config, new DerivedDiskConfiguration(cache.getName(), getMaxOnDiskSize(cache)));
                return new OffHeapPersistentDiskStore(dataFile, indexFile, map, cache.getCacheEventNotificationService(), onDiskPool, cache);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            LOGGER.debug("Index file was corrupt. Deleting data file " + dataFile.getAbsolutePath());
            return createNew(cache, dataFile, indexFile, onDiskPool);
        }
    }

    public OffHeapPersistentDiskStore(File dataFile, File indexFile, EhcachePersistentConcurrentOffHeapClockCache map,
                                      RegisteredEventListeners eventService, Pool<PoolableStore> onDiskPool, final Ehcache cache) {
        super(dataFile, map, eventService, onDiskPool, cache);
        this.indexFile = indexFile;
    }

    @Override
    public synchronized void dispose() {
        // The compare-and-set makes disposal run at most once. If an IOException is thrown, the
        // status is already SHUTDOWN, so a later call does not retry.
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            try {
                // The data is flushed before persist() stamps the index, so on a clean shutdown
                // the index timestamp is not older than the data file and the recovery delta is
                // zero or negative.
                map.flush();
                persist();
                map.close();
                onDiskPoolAccessor.unlink();
            } catch (IOException e) {
                throw new CacheException("Failed to cleanly dispose the disk store", e);
            }
        }
    }

  @Override
  public synchronized void flush() throws IOException {
    // Same order as dispose: data first, then the index with a fresh timestamp.
    map.flush();
    persist();
  }

  /**
   * Writes the index as one long timestamp followed by the map's own state. recoverExisting reads
   * them back in the same order, so the two must change together.
   */
  private synchronized void persist() throws IOException {
        final ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(indexFile));
        try {
            output.writeLong(System.currentTimeMillis());
            map.persist(output);
        } finally {
            output.close();
        }
    }

}
