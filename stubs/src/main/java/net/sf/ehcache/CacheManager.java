/*
 * Stand-in for the cache core's cache manager: keeps its configuration, its caches, its disk path
 * and its listeners, and plugs in the features manager when it is on the class path.
 */
package net.sf.ehcache;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.transaction.xa.Xid;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.event.CacheManagerEventListener;
import net.sf.ehcache.event.CacheManagerEventListenerRegistry;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.TxCopyingCacheStore;
import net.sf.ehcache.terracotta.TerracottaClient;
import net.sf.ehcache.transaction.SoftLock;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.SoftLockManagerImpl;
import net.sf.ehcache.transaction.TransactionID;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.transaction.TransactionIDFactoryImpl;
import net.sf.ehcache.transaction.TransactionIDSerializedForm;
import net.sf.ehcache.transaction.XidTransactionIDSerializedForm;
import net.sf.ehcache.transaction.xa.XidTransactionID;
import net.sf.ehcache.writer.writebehind.WriteBehindQueueManager;

/**
 * A cache manager. It creates the caches its configuration names; caches added later join the
 * configuration, and removed ones leave it. With a cluster client section it connects to the
 * cluster, which keeps its caches of distributed persistence.
 * <p>
 * When the features manager's class is on the class path, the manager makes it with itself, asks
 * it for each cache's store, a restartable cache's write-behind, the transaction-id factory and
 * soft-lock managers, starts it once the configured caches are added (so that what it recovers
 * finds them) and disposes it after its caches on shutdown. Without it a cache keeps its elements
 * in a memory store. A manager whose start fails is shut down.
 */
public class CacheManager {

    private static final String FEATURES_MANAGER_CLASS = "net.sf.ehcache.EnterpriseFeaturesManager";

    /**
     * Makes the locks of transactional stores: each lock knows its key.
     */
    private static final SoftLockFactory SOFT_LOCKS = new SoftLockFactory() {
        @Override
        public SoftLock newSoftLock(SoftLockManager manager, final Object key) {
            return new SoftLock() {
                @Override
                public Object getKey() {
                    return key;
                }
            };
        }
    };

    private final Configuration configuration;
    private final CacheManagerEventListenerRegistry cacheManagerEventListenerRegistry = new CacheManagerEventListenerRegistry();
    private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();
    private final DiskStorePathManager diskStorePathManager;
    private final TerracottaClient terracottaClient;
    /**
     * Unbounded whatever the configuration says, unlike Ehcache, which bounds the heap and disk
     * pools when the manager sets a byte size for them.
     */
    private final Pool onHeapPool = new UnboundedPool();
    private final Pool onDiskPool = new UnboundedPool();
    private final FeaturesManager featuresManager;
    private final TransactionIDFactory transactionIDFactory = new ChosenOnFirstUse();
    private volatile Status status = Status.STATUS_ALIVE;

    public CacheManager(Configuration configuration) {
        this.configuration = configuration;
        this.diskStorePathManager = new DiskStorePathManager(configuration.getDiskStorePath());
        this.featuresManager = createFeaturesManager();
        this.terracottaClient = configuration.getTerracottaConfiguration() == null ? null
                : new TerracottaClient(configuration.getTerracottaConfiguration(), configuration.getClassLoader());
        try {
            for (CacheConfiguration cacheConfiguration : new ArrayList<CacheConfiguration>(configuration.getCacheConfigurations().values())) {
                addCache(new Cache(cacheConfiguration));
            }
            if (featuresManager != null) {
                featuresManager.startup();
            }
        } catch (RuntimeException e) {
            shutdown();
            throw e;
        }
    }

    /**
     * The features manager made with this manager, or null when its class is not on the class path.
     */
    private FeaturesManager createFeaturesManager() {
        Class<?> type;
        try {
            type = Class.forName(FEATURES_MANAGER_CLASS, true, configuration.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            return (FeaturesManager) type.getConstructor(CacheManager.class).newInstance(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new CacheException("Cannot make the features manager", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new CacheException("Cannot make the features manager", e);
        }
    }

    /**
     * Makes a new manager on every call, unlike Ehcache, where this method gives the singleton
     * manager and makes it only once.
     */
    public static CacheManager create(Configuration configuration) {
        return new CacheManager(configuration);
    }

    public String getName() {
        return configuration.getName();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public CacheManagerEventListenerRegistry getCacheManagerEventListenerRegistry() {
        return cacheManagerEventListenerRegistry;
    }

    public DiskStorePathManager getDiskStorePathManager() {
        return diskStorePathManager;
    }

    public void addCache(Cache cache) {
        if (status != Status.STATUS_ALIVE) {
            throw new IllegalStateException("The cache manager " + getName() + " is shut down");
        }
        String name = cache.getName();
        if (caches.putIfAbsent(name, cache) != null) {
            // A plain CacheException here, unlike Ehcache, which throws its subclass
            // ObjectExistsException for a name already in use.
            throw new CacheException("The cache " + name + " already exists");
        }
        cache.setCacheManager(this);
        configuration.getCacheConfigurations().put(name, cache.getCacheConfiguration());
        PersistenceConfiguration persistence = cache.getCacheConfiguration().getPersistenceConfiguration();
        boolean clustered = terracottaClient != null && persistence != null && persistence.getStrategy() == PersistenceConfiguration.Strategy.DISTRIBUTED;
        try {
            initialise(cache, clustered);
        } catch (RuntimeException e) {
            caches.remove(name);
            configuration.getCacheConfigurations().remove(name);
            throw e;
        }
        if (clustered) {
            terracottaClient.getClusteredInstanceFactory().registerCache(getName(), name);
        }
        for (CacheManagerEventListener listener : cacheManagerEventListenerRegistry.getRegisteredListeners()) {
            listener.notifyCacheAdded(name);
        }
    }

    /**
     * Gives the cache its store (wrapped, for a transactional cache, with the soft-lock manager the
     * features manager makes for it or an in-memory one) and, when it writes behind, its
     * write-behind (the features manager's for a restartable cache). A clustered cache's elements
     * would live in the cluster, whose stand-in holds none: it keeps them on the heap.
     */
    private void initialise(Cache cache, boolean clustered) {
        CacheConfiguration config = cache.getCacheConfiguration();
        Store store = featuresManager == null || clustered ? MemoryStore.create(cache, onHeapPool)
                : featuresManager.createStore(cache, onHeapPool, onDiskPool);
        if (config.getTransactionalMode() != CacheConfiguration.TransactionalMode.OFF) {
            store = new TxCopyingCacheStore(store, config, featuresManager == null ? new SoftLockManagerImpl(cache.getName(), SOFT_LOCKS)
                    : featuresManager.createSoftLockManager(cache, SOFT_LOCKS));
        }
        cache.setStore(store);
        if (config.getCacheWriterConfiguration().getWriteMode() == CacheWriterConfiguration.WriteMode.WRITE_BEHIND) {
            PersistenceConfiguration persistence = config.getPersistenceConfiguration();
            boolean restartable = persistence != null && persistence.getStrategy() == PersistenceConfiguration.Strategy.LOCALRESTARTABLE;
            cache.setWriteBehind(featuresManager != null && restartable ? featuresManager.createWriteBehind(cache) : new WriteBehindQueueManager(config));
        }
    }

    /**
     * The transaction-id factory of this manager's caches.
     */
    public TransactionIDFactory getOrCreateTransactionIDFactory() {
        return transactionIDFactory;
    }

    public Ehcache getEhcache(String name) {
        return caches.get(name);
    }

    public void removeCache(String name) {
        // A null name throws NullPointerException from the map, and a shut-down manager is not
        // checked, unlike Ehcache, which ignores a null or empty name and throws
        // IllegalStateException when not alive.
        Cache cache = caches.remove(name);
        if (cache != null) {
            cache.dispose();
            configuration.getCacheConfigurations().remove(name);
            for (CacheManagerEventListener listener : cacheManagerEventListenerRegistry.getRegisteredListeners()) {
                listener.notifyCacheRemoved(name);
            }
        }
    }

    /**
     * Disposes the caches, tells the listeners, disposes the features manager, releases the disk
     * path and leaves the cluster; later calls do nothing.
     */
    public synchronized void shutdown() {
        if (status != Status.STATUS_ALIVE) {
            return;
        }
        status = Status.STATUS_SHUTDOWN;
        for (Cache cache : caches.values()) {
            cache.dispose();
        }
        caches.clear();
        for (CacheManagerEventListener listener : cacheManagerEventListenerRegistry.getRegisteredListeners()) {
            listener.dispose();
        }
        if (featuresManager != null) {
            featuresManager.dispose();
        }
        diskStorePathManager.releaseLock();
        if (terracottaClient != null) {
            terracottaClient.shutdown();
        }
    }

    /**
     * The factory chosen when the first id is made or restored: the features manager's (one whose
     * decisions outlive a restart once the restartability is bootstrapped) or, without it, one in
     * memory. Until then it does not know whether it is persistent.
     */
    private final class ChosenOnFirstUse implements TransactionIDFactory {

        private TransactionIDFactory chosen;

        private synchronized TransactionIDFactory chosen() {
            if (chosen == null) {
                chosen = featuresManager == null ? new TransactionIDFactoryImpl() : featuresManager.createTransactionIDFactory();
            }
            return chosen;
        }

        @Override
        public synchronized Boolean isPersistent() {
            return chosen == null ? null : chosen.isPersistent();
        }

        @Override
        public TransactionID createTransactionID() {
            return chosen().createTransactionID();
        }

        @Override
        public TransactionID restoreTransactionID(TransactionIDSerializedForm serializedForm) {
            return chosen().restoreTransactionID(serializedForm);
        }

        @Override
        public XidTransactionID createXidTransactionID(Xid xid, Ehcache cache) {
            return chosen().createXidTransactionID(xid, cache);
        }

        @Override
        public XidTransactionID restoreXidTransactionID(XidTransactionIDSerializedForm serializedForm) {
            return chosen().restoreXidTransactionID(serializedForm);
        }

        @Override
        public boolean isExpired(TransactionID transactionID) {
            return chosen().isExpired(transactionID);
        }
    }
}
