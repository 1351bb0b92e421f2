/*
 * Builds a heap-only store whose authority is a restartable memory store. create wraps that store
 * together with a brute-force search manager, then points the search manager back at the wrapper.
 * dispose is overridden to do nothing, so the stored data stays in place.
 */
package net.sf.ehcache.store.heap;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.MemoryOnlyStore;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.restartability.EhcacheRestartability;

public class RestartableHeapOnlyStore extends MemoryOnlyStore {

    protected RestartableHeapOnlyStore(CacheConfiguration cacheConfiguration, MemoryStore authority, SearchManager searchManager) {
        super(cacheConfiguration, authority, searchManager);
    }

    public static Store create(EhcacheRestartability restartability, boolean synchronous, Ehcache cache, Pool<?> onHeapPool) {
        MemoryStore memoryStore = RestartableHeapStore.create(restartability, synchronous, cache, onHeapPool);
        BruteForceSearchManager searchManager = new BruteForceSearchManager();
        RestartableHeapOnlyStore rv = new RestartableHeapOnlyStore(cache.getCacheConfiguration(), memoryStore, searchManager);
        // The search manager needs the finished store, so it can only be set after construction;
        // the two objects then reference each other.
        searchManager.setMemoryStore(rv);
        return rv;
    }

    @Override
    public void dispose() {
        //keep data
    }
}
