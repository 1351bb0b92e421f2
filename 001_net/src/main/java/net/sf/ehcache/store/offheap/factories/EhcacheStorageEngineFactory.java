/*
 * Creates a separate pinnable off-heap buffer storage engine on each call. Every engine shares
 * this factory's page source and page size. Each call also builds new key and element portability
 * objects, and the element portability gets the default TTL and TTI.
 */
package net.sf.ehcache.store.offheap.factories;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.pinning.PinnableOffHeapBufferStorageEngine;
import com.symelia.offheapstore.pinning.PinnableStorageEngine;
import com.symelia.offheapstore.pinning.PinnableStorageEngineFactory;

import java.io.Serializable;

import net.sf.ehcache.Element;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;

public class EhcacheStorageEngineFactory implements PinnableStorageEngineFactory<Serializable, Element> {

    private final PageSource source;
    private final int pageSize;
    private final int defaultTTL;
    private final int defaultTTI;

    public EhcacheStorageEngineFactory(PageSource source, int pageSize, int defaultTTL, int defaultTTI) {
        this.source = source;
        this.pageSize = pageSize;
        this.defaultTTI = defaultTTI;
        this.defaultTTL = defaultTTL;
    }

    @Override
    public PinnableStorageEngine<Serializable, Element> newInstance() {
        // The two trailing boolean arguments are passed through unchanged to the engine
        // constructor.
        return new PinnableOffHeapBufferStorageEngine<Serializable, Element>(
            source,
            pageSize,
            new EhcacheKeyPortability(),
            new EhcacheElementPortability(defaultTTL, defaultTTI),
            false,
            true);
    }

}
