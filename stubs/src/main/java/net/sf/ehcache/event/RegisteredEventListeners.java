/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.event;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheStoreHelper;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.FrontEndCacheTier;
import net.sf.ehcache.store.Store;

/**
 * A cache's event service: stores tell it of evictions and expiries and it tells the cache's
 * registered listeners.
 */
public class RegisteredEventListeners {

    private final Cache cache;
    private final Set<CacheEventListener> listeners = new CopyOnWriteArraySet<CacheEventListener>();

    public RegisteredEventListeners(Cache cache) {
        this.cache = cache;
    }

    public boolean registerListener(CacheEventListener listener) {
        return listeners.add(listener);
    }

    public boolean hasCacheEventListeners() {
        return !listeners.isEmpty();
    }

    public void notifyElementEvicted(Element element, boolean remoteEvent) {
        // remoteEvent is ignored, so every listener hears the event; Ehcache filters listeners by
        // their notification scope.
        for (CacheEventListener listener : listeners) {
            listener.notifyElementEvicted(cache, element);
        }
    }

    public void notifyElementExpiry(Element element, boolean remoteEvent) {
        for (CacheEventListener listener : listeners) {
            listener.notifyElementExpired(cache, element);
        }
    }

    /**
     * The cache's store when it fronts an authority with a caching tier, else null.
     */
    public FrontEndCacheTier getFrontEndCacheTier() {
        Store store = new CacheStoreHelper(cache).getStore();
        return store instanceof FrontEndCacheTier ? (FrontEndCacheTier) store : null;
    }
}
