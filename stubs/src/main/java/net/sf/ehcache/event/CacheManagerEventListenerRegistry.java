/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.event;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners a cache manager tells of added and removed caches and of its disposal.
 */
public class CacheManagerEventListenerRegistry {

    private final Set<CacheManagerEventListener> listeners = new CopyOnWriteArraySet<CacheManagerEventListener>();

    public boolean registerListener(CacheManagerEventListener listener) {
        return listeners.add(listener);
    }

    public Set<CacheManagerEventListener> getRegisteredListeners() {
        return listeners;
    }
}
