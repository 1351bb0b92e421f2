/*
 * Stand-in for the cache core's class of the same name: the store of a transactional cache.
 */
package net.sf.ehcache.store;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.transaction.SoftLockID;
import net.sf.ehcache.transaction.SoftLockManager;

/**
 * Wraps a transactional cache's store: reads give copies when the cache copies on read, and the
 * element last committed under a key can be read past a transaction's soft lock. It keeps the
 * cache's soft-lock manager.
 */
public class TxCopyingCacheStore extends ForwardingStore<Store> {

    private final CopyStrategyHandler copies;
    private final SoftLockManager softLockManager;

    public TxCopyingCacheStore(Store delegate, CacheConfiguration config, SoftLockManager softLockManager) {
        // Only reads are copied here. Puts reach the wrapped store uncopied, unlike Ehcache's
        // store, which also copies them when the cache copies on write.
        super(delegate);
        this.copies = new CopyStrategyHandler(config.isCopyOnRead(), config.isCopyOnWrite(), config.getCopyStrategy(), config.getClassLoader());
        this.softLockManager = softLockManager;
    }

    /**
     * The manager of the locks that transactions hold on this store's keys.
     */
    public SoftLockManager getSoftLockManager() {
        return softLockManager;
    }

    @Override
    public Element get(Object key) {
        return copies.copyElementForReadIfNeeded(delegate.get(key));
    }

    @Override
    public Element getQuiet(Object key) {
        return copies.copyElementForReadIfNeeded(delegate.getQuiet(key));
    }

    /**
     * The committed element: under a soft lock the one the transaction replaces (null for a key it
     * adds), else the stored one.
     */
    public Element getOldElement(Object key) {
        Element element = delegate.getQuiet(key);
        if (element != null && element.getObjectValue() instanceof SoftLockID) {
            element = ((SoftLockID) element.getObjectValue()).getOldElement();
        }
        return copies.copyElementForReadIfNeeded(element);
    }
}
