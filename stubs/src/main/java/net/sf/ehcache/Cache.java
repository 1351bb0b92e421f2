/*
 * Stand-in for the cache core's class of the same name: keeps a cache's name, configuration,
 * manager and listeners, and reads and writes through its store once one is set.
 */
package net.sf.ehcache;

import java.util.List;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.CacheWriterManager;
import net.sf.ehcache.writer.writebehind.WriteBehind;

/**
 * A cache. Expired elements are removed when read, and the cache's listeners are told. Writes and
 * removals "with writer" reach the registered writer too: at once, or through the write-behind
 * when the cache writes behind.
 */
public class Cache implements Ehcache {

    private final CacheConfiguration configuration;
    private final RegisteredEventListeners eventListeners;
    private volatile CacheManager cacheManager;
    private volatile Store store;
    private volatile WriteBehind writeBehind;
    private volatile CacheWriter writer;
    private final CacheWriterManager writerManager = new CacheWriterManager() {
        @Override
        public void put(Element element) {
            if (writeBehind != null) {
                writeBehind.write(element);
            } else if (writer != null) {
                writer.write(element);
            }
        }

        @Override
        public void remove(CacheEntry entry) {
            if (writeBehind != null) {
                writeBehind.delete(entry);
            } else if (writer != null) {
                writer.delete(entry);
            }
        }
    };

    public Cache(CacheConfiguration configuration) {
        this.configuration = configuration;
        this.eventListeners = new RegisteredEventListeners(this);
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public CacheConfiguration getCacheConfiguration() {
        return configuration;
    }

    @Override
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public RegisteredEventListeners getCacheEventNotificationService() {
        return eventListeners;
    }

    public boolean isSearchable() {
        return configuration.isSearchable();
    }

    void setStore(Store store) {
        this.store = store;
    }

    Store getStore() {
        return store;
    }

    void setWriteBehind(WriteBehind writeBehind) {
        this.writeBehind = writeBehind;
    }

    /**
     * Sets the writer; a cache that writes behind starts handing its queued operations to it.
     */
    public void registerCacheWriter(CacheWriter cacheWriter) {
        this.writer = cacheWriter;
        if (writeBehind != null) {
            writeBehind.start(cacheWriter);
        }
    }

    /**
     * Unlike Ehcache, whose Cache refuses calls when the cache is not alive, this stub checks only
     * that a store is set.
     */
    private Store store() {
        Store current = store;
        if (current == null) {
            throw new IllegalStateException("The cache " + getName() + " has no store");
        }
        return current;
    }

    /**
     * Stores the element; one on the default lifespan gets the cache's time to live and idle.
     */
    public void put(Element element) {
        element.setLifespanDefaults((int) configuration.getTimeToLiveSeconds(), (int) configuration.getTimeToIdleSeconds());
        store().put(element);
    }

    public void putWithWriter(Element element) {
        element.setLifespanDefaults((int) configuration.getTimeToLiveSeconds(), (int) configuration.getTimeToIdleSeconds());
        store().putWithWriter(element, writerManager);
    }

    public Element get(Object key) {
        Element element = unlessExpired(store().get(key));
        if (element != null) {
            element.updateAccessStatistics();
        }
        return element;
    }

    /**
     * Reads without counting an access.
     */
    public Element getQuiet(Object key) {
        return unlessExpired(store().getQuiet(key));
    }

    private Element unlessExpired(Element element) {
        if (element != null && element.isExpired()) {
            store().remove(element.getObjectKey());
            eventListeners.notifyElementExpiry(element, false);
            return null;
        }
        return element;
    }

    public List<?> getKeys() {
        return store().getKeys();
    }

    public boolean remove(Object key) {
        return store().remove(key) != null;
    }

    public boolean removeWithWriter(Object key) {
        return store().removeWithWriter(key, writerManager) != null;
    }

    void dispose() {
        if (writeBehind != null) {
            writeBehind.stop();
        }
        Store current = store;
        if (current != null) {
            current.dispose();
        }
    }
}
