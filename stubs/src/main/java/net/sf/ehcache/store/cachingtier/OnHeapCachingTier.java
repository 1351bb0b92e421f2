/*
 * Stand-in for the cache core's class of the same name: the heap caching tier, a memory store
 * whose evictions go to the tier's listeners instead of the cache's.
 */
package net.sf.ehcache.store.cachingtier;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.store.CachingTier;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Policy;

/**
 * Holds up to the cache's maxEntriesLocalHeap elements (the values are elements). A missing key is
 * loaded from the given source and kept.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class OnHeapCachingTier<K, V> implements CachingTier<K, V> {

    private final List<Listener<K, V>> listeners = new CopyOnWriteArrayList<Listener<K, V>>();
    private final MemoryStore store;

    private OnHeapCachingTier(Cache cache, Pool pool) {
        final RegisteredEventListeners evictions = new RegisteredEventListeners(cache);
        evictions.registerListener(new CacheEventListener() {
            @Override
            public void notifyElementEvicted(Ehcache cache, Element element) {
                tellEvicted(element);
            }

            @Override
            public void notifyElementExpired(Ehcache cache, Element element) {
                tellEvicted(element);
            }
        });
        this.store = new MemoryStore(cache, pool, MemoryStore.backingFactory(evictions), null);
        cache.getCacheConfiguration().addConfigurationListener(store);
    }

    public static OnHeapCachingTier<Object, Element> createOnHeapCache(Cache cache, Pool pool) {
        return new OnHeapCachingTier<Object, Element>(cache, pool);
    }

    @SuppressWarnings("unchecked")
    private void tellEvicted(Element element) {
        for (Listener<K, V> listener : listeners) {
            listener.evicted((K) element.getObjectKey(), (V) element);
        }
    }

    @Override
    public boolean loadOnPut() {
        return false;
    }

    /**
     * Two threads that miss the same key may each call source in this stub, and the element stored
     * first is returned to both; the cache core's tier first installs a placeholder fault under
     * the key, so one caller loads and the others wait for its result.
     */
    @Override
    @SuppressWarnings("unchecked")
    public V get(K key, Callable<V> source, boolean updateStats) {
        Element element = updateStats ? store.get(key) : store.getQuiet(key);
        if (element != null) {
            return (V) element;
        }
        V loaded;
        try {
            loaded = source.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CacheException(e);
        }
        if (loaded == null) {
            return null;
        }
        Element existing = store.putIfAbsent((Element) loaded);
        return existing == null ? loaded : (V) existing;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(K key) {
        return (V) store.remove(key);
    }

    @Override
    public void clear() {
        store.removeAll();
    }

    @Override
    public void clearAndNotify() {
        for (Object key : store.getKeys()) {
            Element element = store.remove(key);
            if (element != null) {
                tellEvicted(element);
            }
        }
    }

    @Override
    public void addListener(Listener<K, V> listener) {
        listeners.add(listener);
    }

    @Override
    public int getInMemorySize() {
        return store.getSize();
    }

    @Override
    public int getOffHeapSize() {
        return 0;
    }

    @Override
    public boolean contains(K key) {
        return store.containsKey(key);
    }

    @Override
    public long getInMemorySizeInBytes() {
        return store.getInMemorySizeInBytes();
    }

    @Override
    public long getOffHeapSizeInBytes() {
        return 0;
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return 0;
    }

    @Override
    public void recalculateSize(K key) {
        store.recalculateSize(key);
    }

    @Override
    public Policy getEvictionPolicy() {
        return store.getInMemoryEvictionPolicy();
    }

    @Override
    public void setEvictionPolicy(Policy policy) {
        store.setInMemoryEvictionPolicy(policy);
    }
}
