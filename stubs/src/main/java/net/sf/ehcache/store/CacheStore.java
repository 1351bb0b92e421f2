/*
 * Stand-in for the cache core's class of the same name: a caching tier in front of an authority.
 */
package net.sf.ehcache.store;

import java.util.concurrent.Callable;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * The authority holds every element; the caching tier holds the recently read ones. A read looks
 * in the tier, which loads a missing element by faulting it from the authority; an element the
 * tier evicts is flushed back to the authority. A write goes to the authority and takes the key
 * out of the tier (loading the new element back when the tier loads on put). The authority is the
 * wrapped store: the calls the tier has no part in go straight to it.
 */
public class CacheStore extends ForwardingStore<AuthoritativeTier> implements FrontEndCacheTier {

    private final CachingTier<Object, Element> cachingTier;

    public CacheStore(CachingTier<Object, Element> cachingTier, final AuthoritativeTier authority) {
        super(authority);
        this.cachingTier = cachingTier;
        cachingTier.addListener(new CachingTier.Listener<Object, Element>() {
            @Override
            public void evicted(Object key, Element element) {
                authority.flush(element);
            }
        });
    }

    /**
     * The form the disk stacks use; this stand-in needs nothing from the configuration.
     */
    public CacheStore(CachingTier<Object, Element> cachingTier, AuthoritativeTier authority, CacheConfiguration configuration) {
        this(cachingTier, authority);
    }

    private Element read(final Object key, final boolean updateStats) {
        if (key == null) {
            return null;
        }
        return cachingTier.get(key, new Callable<Element>() {
            @Override
            public Element call() {
                return delegate.fault(key, updateStats);
            }
        }, updateStats);
    }

    /**
     * After a write of the key to the authority: the tier lets go of the old element.
     */
    private void written(Object key) {
        Element cached = cachingTier.remove(key);
        if (cached != null) {
            delegate.flush(cached);
        }
        if (cachingTier.loadOnPut()) {
            read(key, false);
        }
    }

    @Override
    public boolean put(Element element) throws CacheException {
        boolean added = delegate.put(element);
        written(element.getObjectKey());
        return added;
    }

    @Override
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
        boolean added = delegate.putWithWriter(element, writerManager);
        written(element.getObjectKey());
        return added;
    }

    @Override
    public Element get(Object key) {
        return read(key, true);
    }

    @Override
    public Element getQuiet(Object key) {
        return read(key, false);
    }

    @Override
    public Element remove(Object key) {
        if (key == null) {
            return null;
        }
        cachingTier.remove(key);
        return delegate.remove(key);
    }

    @Override
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        cachingTier.remove(key);
        return delegate.removeWithWriter(key, writerManager);
    }

    @Override
    public void removeAll() throws CacheException {
        cachingTier.clear();
        delegate.removeAll();
    }

    @Override
    public Element putIfAbsent(Element element) throws NullPointerException {
        Element existing = delegate.putIfAbsent(element);
        if (existing == null) {
            written(element.getObjectKey());
        }
        return existing;
    }

    @Override
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        Element removed = delegate.removeElement(element, comparator);
        if (removed != null) {
            cachingTier.remove(element.getObjectKey());
        }
        return removed;
    }

    @Override
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
        boolean replaced = delegate.replace(old, element, comparator);
        if (replaced) {
            written(element.getObjectKey());
        }
        return replaced;
    }

    @Override
    public Element replace(Element element) throws NullPointerException {
        Element replaced = delegate.replace(element);
        if (replaced != null) {
            written(element.getObjectKey());
        }
        return replaced;
    }

    /**
     * Disposes the delegate. What the tier holds stays faulted in a persistent authority until it
     * is next read and evicted from the tier.
     */
    @Override
    public void dispose() {
        delegate.dispose();
    }

    @Override
    public int getInMemorySize() {
        return cachingTier.getInMemorySize();
    }

    @Override
    public int getOffHeapSize() {
        return cachingTier.getOffHeapSize() + delegate.getOffHeapSize();
    }

    @Override
    public long getInMemorySizeInBytes() {
        return cachingTier.getInMemorySizeInBytes();
    }

    @Override
    public long getOffHeapSizeInBytes() {
        return cachingTier.getOffHeapSizeInBytes() + delegate.getOffHeapSizeInBytes();
    }

    @Override
    public long getOnDiskSizeInBytes() {
        return cachingTier.getOnDiskSizeInBytes() + delegate.getOnDiskSizeInBytes();
    }

    @Override
    public boolean containsKeyInMemory(Object key) {
        return cachingTier.contains(key);
    }

    @Override
    public Policy getInMemoryEvictionPolicy() {
        return cachingTier.getEvictionPolicy();
    }

    @Override
    public void setInMemoryEvictionPolicy(Policy policy) {
        cachingTier.setEvictionPolicy(policy);
    }

    @Override
    public boolean isEvictionCandidate(Element element) {
        return !cachingTier.contains(element.getObjectKey());
    }
}
