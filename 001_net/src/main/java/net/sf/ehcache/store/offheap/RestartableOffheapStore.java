package net.sf.ehcache.store.offheap;

import com.symelia.frs.TransactionException;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * This is a restartable offheap store. Puts are wrapped in cache store transactions of the restartability.
 *
 */
public class RestartableOffheapStore extends NotifyingOffHeapStore {

    private final boolean synchronous;
    private final EhcacheRestartability restartability;

    /**
     * Constructs an off heap store.
     *
     * @param factory          the factory to use
     * @param cache            the cache this store should be associated with
     * @param pool             the pool backing the store
     * @param searchManager    the search manager for the store
     * @param synchronous      whether cache store transactions are synchronous
     * @param restartability   the restartability used by this store
     */
    public RestartableOffheapStore(BackingMapFactory factory, Ehcache cache, OffHeapPool pool, SearchManager searchManager, boolean synchronous, EhcacheRestartability restartability) {
        super(factory, cache, pool, searchManager);
        this.synchronous = synchronous;
        this.restartability = restartability;
    }
    
     /** {@inheritDoc} */
    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        // Each put runs in its own cache-store transaction so the off-heap change and its log
        // record are committed together.
        restartability.beginCacheStoreTransaction(synchronous);
        try {
            return super.putWithWriter(element, writerManager);
        } finally {
            try {
                restartability.commitCacheStoreTransaction();
            } catch (TransactionException e) {
                throw new CacheException(e);
            }            
        }
    }

    /**
     * Restartable offheap stores have nothing to dispose.
     */
    @Override
    public void dispose() {
        // We don't need to do anything.
    }
}
