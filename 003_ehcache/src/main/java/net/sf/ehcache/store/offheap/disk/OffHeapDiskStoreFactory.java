/*
 * Builds off-heap disk stores for a cache, either a throwaway store or a persistent one that can
 * be reopened after a restart. Both public entry points require the cache to belong to a cache
 * manager, create an eviction observer, and resolve files by cache name through the manager's disk
 * store path manager. createBackingMap builds an empty map over the data file, while
 * recoverBackingMap rebuilds one from an index stream and the existing data file. createPersistent
 * picks between them, and recovery falls back to a fresh store on a stale index or any failure.
 * IOExceptions from building a store surface as CacheException.
 */
package net.sf.ehcache.store.offheap.disk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.CacheOperationOutcomes;
import net.sf.ehcache.DiskStorePathManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.statistics.StatisticBuilder;
import net.sf.ehcache.store.offheap.configuration.ExplicitDiskConfiguration;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;
import net.sf.ehcache.store.offheap.portability.PersistentEhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.PersistentEhcacheKeyPortability;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.disk.persistent.PersistentPortability;
import com.symelia.offheapstore.disk.storage.FileBackedStorageEngine;
import com.symelia.offheapstore.util.Factory;
import com.symelia.offheapstore.util.MemoryUnit;
import org.quarorio.statistics.observer.OperationObserver;

/**
 * Encapsulates complex logic related to creating various kinds of off-heap,
 * disk stores both persistent and not.
 *
 */
public class OffHeapDiskStoreFactory {

    /**
     * Records which path store creation took: recovery, fallback to a fresh store, or ignoring
     * persisted data.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapDiskStoreFactory.class);

    /**
     * Static factory method for creating a non-persistent offheap disk store.
     *
     * @param cache cache that owns the store
     * @param onDiskPool Pool used to distribute disk space
     * @param searchManager the search manager to use for indexing
     * @return a new DiskStore
     */
    public static OffHeapDiskStore create(Cache cache, Pool onDiskPool, LuceneIndexedSearchManager searchManager) {
        // The data file is resolved through the manager's DiskStorePathManager, so a cache without
        // a manager cannot get a store.
        CacheManager manager = cache.getCacheManager();
        if (manager == null) {
            throw new CacheException(cache.getName() + " Cache: Could not create disk store. Cache must belong to a cache manager to create diskstore.");
        }
        // The observer is registered on the cache under the name "eviction" and passed down to the
        // backing map.
        OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver = StatisticBuilder.operation(CacheOperationOutcomes.EvictionOutcome.class).of(cache).named("eviction").build();
        CacheConfiguration config = cache.getCacheConfiguration();
        File dataFile;
        EhcachePersistentConcurrentOffHeapClockCache map;
        try {
            // The file name is derived from the cache name with a ".data" suffix.
            // File.deleteOnExit removes it on normal JVM exit, which suits a store whose contents
            // are not meant to outlive the process.
            dataFile = manager.getDiskStorePathManager().getFile(cache.getName(), ".data");
            dataFile.deleteOnExit();
            ExplicitDiskConfiguration diskConfig = ExplicitDiskConfiguration.createFor(cache.getName());
            map = createBackingMap(dataFile, cache.getCacheEventNotificationService(), evictionObserver, config, diskConfig, searchManager);
        } catch (IOException e) {
            throw new CacheException("Failed to create disk store", e);
        }
        // The store and its backing map receive the same event notification service, which the map
        // uses as its eviction listener.
        return new OffHeapDiskStore(dataFile,
                map,
                cache.getCacheEventNotificationService(),
                onDiskPool,
                cache,
                searchManager);
    }

    /**
     * Persistent counterpart of create: unlike create, it does not mark the data file for deletion
     * at exit, and it also resolves an index file.
     */
    public static OffHeapPersistentDiskStore createPersistent(Ehcache cache, Pool onDiskPool, LuceneIndexedSearchManager searchManager) {
        CacheManager manager = cache.getCacheManager();
        if (manager == null) {
            throw new CacheException(cache.getName() + " Cache: Could not create disk store. Cache must belong to a cache manager to create diskstore.");
        }
        OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver = StatisticBuilder.operation(CacheOperationOutcomes.EvictionOutcome.class).of(cache).named("eviction").build();
        DiskStorePathManager diskStorePathManager = manager.getDiskStorePathManager();
        // Recovery needs both files: a ".data" file holding entries and a ".index" file whose
        // stream is read back in recoverExistingPersistent.
        File dataFile = diskStorePathManager.getFile(cache.getName(), ".data");
        File indexFile = diskStorePathManager.getFile(cache.getName(), ".index");
        try {
            ExplicitDiskConfiguration diskConfig = ExplicitDiskConfiguration.createFor(cache.getName());
            // When the directory was auto-created, any files in it are not trusted as this cache's
            // data, so a fresh store is built even if both files exist.
            if (diskStorePathManager.isAutoCreated()) {
                LOGGER.warn("Data in persistent disk stores is ignored for stores from automatically created directories.\n" +
                		"Remove the persistence configuration or resolve the conflicting disk paths in cache configuration.\n" +
                		"Deleting data file " + dataFile.getAbsolutePath());
                return createNewPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
            } else if (dataFile.isFile() && indexFile.isFile()) {
                return recoverExistingPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
            } else {
                LOGGER.debug("Missing data and/or index file for {}.  Creating a new empty store.", cache.getName());
                return createNewPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
            }
        } catch (IOException e) {
            throw new CacheException("Failed to create disk store", e);
        }
    }

    /**
     * Creates a brand new persistent store.
     */
    private static OffHeapPersistentDiskStore createNewPersistent(Ehcache cache, File dataFile, File indexFile, Pool onDiskPool, ExplicitDiskConfiguration diskConfig, OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver, LuceneIndexedSearchManager searchManager) throws IOException {
        CacheConfiguration config = cache.getCacheConfiguration();
        EhcachePersistentConcurrentOffHeapClockCache map = createBackingMap(dataFile, cache.getCacheEventNotificationService(), evictionObserver, config, diskConfig, searchManager);
        OffHeapPersistentDiskStore offHeapPersistentDiskStore = new OffHeapPersistentDiskStore(dataFile,
                indexFile,
                map,
                cache.getCacheEventNotificationService(),
                onDiskPool,
                cache,
                searchManager);

        // Walks the keys currently in the store and puts each back as a new Element, so every
        // entry passes through put and the pool it is attached to.
        if (onDiskPool.getSize() >= 0) {
            // ask for the keys and add them one by one to the onDiskPool
            Collection<?> keys = offHeapPersistentDiskStore.getKeys();
            for (Object key : keys) {
                Object value = offHeapPersistentDiskStore.getQuiet(key);
                offHeapPersistentDiskStore.put(new Element(key, value));
            }
        }
        return offHeapPersistentDiskStore;
    }

    /**
     * Attempts to recover an existing persistent store.
     */
    private static OffHeapPersistentDiskStore recoverExistingPersistent(Ehcache cache, File dataFile, File indexFile, Pool onDiskPool, ExplicitDiskConfiguration diskConfig, OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver, LuceneIndexedSearchManager searchManager) throws IOException {
        // The stream is closed in the finally block, which also covers the fallback returns from
        // the stale-index branch and the catch block.
        FileInputStream fin = new FileInputStream(indexFile);
        try {
            ObjectInputStream input = new ObjectInputStream(fin);
            // The index starts with the data file's timestamp as a long. The rest of the same
            // stream is handed to recoverBackingMap, so this read must come first.
            long dataTimestampFromIndex = input.readLong();
            long dataTimestampFromFile = dataFile.lastModified();

            // Example: data file modified at 10 000 ms and index timestamp 9 500 ms gives delta
            // 500, which is logged and recovery continues. Data at 11 200 ms against index 10 000
            // ms gives 1 200, which exceeds the 1 000 ms threshold and yields a new empty store. A
            // negative delta means the index is newer, and recovery continues.
            long delta = dataTimestampFromFile - dataTimestampFromIndex;
            if (delta < 0) {
                LOGGER.info("The index for data file {} is more recent than the data file itself by {}ms : this is harmless.", dataFile.getName(), -delta);
            } else if (delta > TimeUnit.SECONDS.toMillis(1)) {
                LOGGER.warn("The index for data file {} is out of date by {}ms, probably due to an unclean shutdown. Creating a new empty store.", dataFile.getName(), delta);
                return createNewPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
            } else if (delta > 0) {
                LOGGER.info("The index for data file {} is out of date by {}ms, assuming this small delta is a result of the OS/filesystem.", dataFile.getName(), delta);
            }

            CacheConfiguration config = cache.getCacheConfiguration();
            // The stream is now positioned just past the timestamp, which is where
            // recoverBackingMap expects to start reading.
            EhcachePersistentConcurrentOffHeapClockCache map = recoverBackingMap(input, dataFile,
                    cache.getCacheEventNotificationService(),
                    evictionObserver, config, diskConfig, searchManager);

            return new OffHeapPersistentDiskStore(dataFile,
                    indexFile,
                    map,
                    cache.getCacheEventNotificationService(),
                    onDiskPool,
                    cache,
                    searchManager);
        } catch (Exception e) {
            // Any exception here, from the stream header, readLong, or map recovery, degrades to a
            // new store. The message goes to info and the stack trace only to debug.
            LOGGER.info("Index file was corrupt. Deleting data file " + dataFile.getAbsolutePath() + ". " + e.getMessage());
            LOGGER.debug("Exception during recovery", e);
            return createNewPersistent(cache, dataFile, indexFile, onDiskPool, diskConfig, evictionObserver, searchManager);
        } finally {
            fin.close();
        }
    }

    /**
     * Create a ConcurrentOffHeapClockCache using on-disk data-file; hashmap is empty
     */
    public static EhcachePersistentConcurrentOffHeapClockCache createBackingMap(File dataFile,
                                                                                RegisteredEventListeners evictionListener,
                                                                                OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver,
                                                                                CacheConfiguration cacheConfig,
                                                                                ExplicitDiskConfiguration diskConfig,
                                                                                LuceneIndexedSearchManager searchManager) throws IOException {

        // The disk configuration is logged each time a backing map is built this way, including on
        // every fallback to a fresh persistent store.
        LOGGER.info("Creating On Disk Area Using Config\n {}", diskConfig);

        // This uses the single-argument constructor, whereas recoverBackingMap opens the same file
        // with an explicit false.
        MappedPageSource source = new MappedPageSource(dataFile);

        // Worker count is the smaller of the disk config concurrency and the cache's disk access
        // stripes. For example, concurrency 16 with 4 stripes gives 4 workers.
        DiskWriteThreadPool writeWorkers = new DiskWriteThreadPool(cacheConfig.getName(), Math.min(diskConfig.getConcurrency(), cacheConfig.getDiskAccessStripes()));
        // The same key portability instance goes to the storage engine factory and, when searching
        // is enabled, to the search wrapper, so both encode keys identically.
        PersistentPortability<Serializable> keyPortability = new PersistentEhcacheKeyPortability(cacheConfig);
        // The final argument is true here and false in recoverBackingMap; it is the only flag that
        // differs between the two factory setups.
        Factory<? extends FileBackedStorageEngine<Serializable, Element>> storageEngineFactory = FileBackedStorageEngine.createFactory(source, diskConfig.getSegmentDataPageSize(), MemoryUnit.BYTES, keyPortability, new PersistentEhcacheElementPortability(cacheConfig), writeWorkers, true);

        // Without a search manager the plain storage engine factory is used unchanged.
        if (searchManager != null) {

            /*
             * don't initially allow searches that may occur: these could be coming from the rest of
             * the engines - unrelated to the one we are defining here
             */
            searchManager.destroy(cacheConfig.getName());

            // The wrapped factory lets the search manager observe the storage engines this map
            // creates.
            storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
        }

        // Initial segment table size and concurrency both come from the disk config. The recovery
        // constructor takes no concurrency argument.
        return new EhcachePersistentConcurrentOffHeapClockCache(evictionListener,
                evictionObserver,
                cacheConfig,
                source,
                writeWorkers,
                storageEngineFactory,
                diskConfig.getInitialSegmentTableSize(),
                diskConfig.getConcurrency());
    }

    /**
     * The caller must pass a stream already positioned after the index timestamp. Both the map
     * constructor and bootstrap then read from it in sequence.
     */
    public static EhcachePersistentConcurrentOffHeapClockCache recoverBackingMap(ObjectInput input, File dataFile,
                                                                                 RegisteredEventListeners evictionListener,
                                                                                 OperationObserver<CacheOperationOutcomes.EvictionOutcome> evictionObserver,
                                                                                 CacheConfiguration cacheConfig,
                                                                                 ExplicitDiskConfiguration diskConfig,
                                                                                 LuceneIndexedSearchManager searchManager) throws IOException {

        // The page source is opened before the try block so that it can be closed if anything
        // later fails.
        MappedPageSource source = new MappedPageSource(dataFile, false);

        try {
            // Worker count uses the same min(concurrency, stripes) rule as createBackingMap.
            DiskWriteThreadPool writeWorkers = new DiskWriteThreadPool(cacheConfig.getName(), Math.min(diskConfig.getConcurrency(), cacheConfig.getDiskAccessStripes()));
            PersistentPortability<Serializable> keyPortability = new PersistentEhcacheKeyPortability(cacheConfig);
            Factory<? extends FileBackedStorageEngine<Serializable, Element>> storageEngineFactory = FileBackedStorageEngine.createFactory(source, diskConfig.getSegmentDataPageSize(), MemoryUnit.BYTES, keyPortability, new PersistentEhcacheElementPortability(cacheConfig), writeWorkers, false);

            if(searchManager != null) {

                //don't allow queries to come in while the rest of the system is restoring from disk
                searchManager.destroy(cacheConfig.getName(), true);

                storageEngineFactory = searchManager.newSearchStorageEngineListeningFactory(storageEngineFactory, keyPortability, cacheConfig);
            }

            EhcachePersistentConcurrentOffHeapClockCache map = new EhcachePersistentConcurrentOffHeapClockCache(input,
                    evictionListener,
                    evictionObserver,
                    cacheConfig,
                    source,
                    writeWorkers,
                    storageEngineFactory,
                    diskConfig.getInitialSegmentTableSize());

            // Bootstrap runs after construction and consumes further data from the same stream, so
            // the two reads must stay in this order.
            map.bootstrap(input);

            return map;
        } catch (IOException | RuntimeException e) {
            // Closing the mapped source before rethrowing keeps the data file from staying mapped.
            // The exception then reaches recoverExistingPersistent, which falls back to a new
            // store.
            source.close();
            throw e;
        }
    }

}
