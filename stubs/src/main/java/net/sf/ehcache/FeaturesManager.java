/*
 * Stand-in for the cache core's interface of the same name: the plug-in contract its cache manager calls.
 */
package net.sf.ehcache;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.transaction.SoftLockFactory;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.writer.writebehind.WriteBehind;

/**
 * The storage features plugged into a cache manager. The manager makes the implementation with
 * itself, asks it for the store of each cache it adds, starts it once its configured caches are
 * added and disposes it when it shuts down.
 */
public interface FeaturesManager {

    void startup();

    void dispose();

    Store createStore(Cache cache, Pool onHeapPool, Pool onDiskPool);

    WriteBehind createWriteBehind(Cache cache);

    TransactionIDFactory createTransactionIDFactory();

    SoftLockManager createSoftLockManager(Ehcache cache, SoftLockFactory lockFactory);
}
