/*
 * Acts as a two-tier store with a heap MemoryStore in front of an OffHeapStore, built on
 * FrontEndCacheTier using the copy settings from the cache configuration. Each write operation
 * calls the superclass inside a loop. When the off-heap side reports an oversized mapping or a
 * cross-pool eviction failure, that exception goes to the off-heap store's handler and the
 * operation runs again. fill writes both tiers under the key's write lock and drops the element on
 * those failures instead of retrying.
 */
package net.sf.ehcache.store.offheap;

import com.symelia.offheapstore.exceptions.OversizeMappingException;

import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.FrontEndCacheTier;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.TierableStore;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * A representation of a OnHeap Fronted version of an OffHeap store
 *
 */
public class OnHeapFrontedOffHeapStore extends FrontEndCacheTier<MemoryStore, OffHeapStore> implements TierableStore {

    /**
     * Constructs an onHeap Store
     * @param cacheConfiguration the configuration of the cache
     * @param cache the heap tier
     * @param authority the off-heap tier
     * @param topLevelStore not used by this store
     */
    public OnHeapFrontedOffHeapStore(CacheConfiguration cacheConfiguration,
                                     MemoryStore cache, OffHeapStore authority, boolean topLevelStore) {
        // The copy strategy and copy-on-write/copy-on-read flags come from the configuration;
        // topLevelStore is not passed on.
        super(cache, authority, cacheConfiguration.getCopyStrategy(), cacheConfiguration.isCopyOnWrite(),
                cacheConfiguration.isCopyOnRead());
    }

    @Override
    public void fill(Element e) {
        // Both caught exceptions are swallowed, so a fill that cannot be stored is dropped
        // silently, with no retry and no handler call.
        try {
            Object key = e.getObjectKey();
            // Holding the key's write lock keeps the two tier fills together for writers that take
            // the same lock.
            Lock lock = getLockFor(key).writeLock();
            lock.lock();
            try {
                // A single copy, made only when copy-on-write calls for it, is stored in both
                // tiers.
                Element copy = copyElementForWriteIfNeeded(e);
                // The authority is filled first; if it throws, the heap fill is skipped, so the
                // front tier never gets an entry the off-heap tier rejected.
                authority.fill(copy);
                cache.fill(copy);
            } finally {
                lock.unlock();
            }
        } catch (OversizeMappingException ex) {
            // ignore
        } catch (CrossPoolEvictionException ex) {
            // ignore
        }
    }

    @Override
    public boolean removeIfTierNotPinned(Object key) {
        // Both removals run before the results are combined, so the key is tried in each tier even
        // when the heap tier already removed it.
        boolean removedFromCache = cache.removeIfTierNotPinned(key);
        boolean removedFromAuthority = authority.removeIfTierNotPinned(key);

        return removedFromCache || removedFromAuthority;
    }

    @Override
    public boolean put(Element e) {
        // The loop ends only by returning a result or by a handler throwing; a handler that
        // returns normally makes the put run again.
        for (;;) {
            try {
                return super.put(e);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(e, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(e, ex);
            }
        }
    }

    @Override
    public boolean putWithWriter(Element e, CacheWriterManager writer) {
        // Same retry loop as put, applied to a put that also goes through the writer.
        for (;;) {
            try {
                return super.putWithWriter(e, writer);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(e, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(e, ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element putIfAbsent(Element e) throws NullPointerException {
        // Same retry loop as put.
        for (;;) {
            try {
                return super.putIfAbsent(e);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(e, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(e, ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean replace(Element old, Element e, ElementValueComparator comparator) throws NullPointerException,
            IllegalArgumentException {
        for (;;) {
            try {
                return super.replace(old, e, comparator);
            } catch (OversizeMappingException ex) {
                // The handler receives the new element, not the expected old one.
                handleOversizeMappingException(e, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(e, ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element replace(Element e) throws NullPointerException {
        // Same retry loop as put.
        for (;;) {
            try {
                return super.replace(e);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(e, ex);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(e, ex);
            }
        }
    }

    private void handleCrossPoolEvictionException(Element e, CrossPoolEvictionException cause) {
        // Recovery is left entirely to the off-heap tier; this store adds no logic of its own.
        authority.handleCrossPoolEvictionException(e, cause);
    }

    private void handleOversizeMappingException(Element e, OversizeMappingException cause) {
        authority.handleOversizeMappingException(e, cause);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getMBean() {
        // The management bean comes from the off-heap tier, not the heap tier.
        return authority.getMBean();
    }

}
