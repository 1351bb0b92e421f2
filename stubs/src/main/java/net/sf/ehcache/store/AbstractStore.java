/*
 * Stand-in for the cache core's class of the same name: the base of this library's authority stores.
 */
package net.sf.ehcache.store;

import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.impl.SearchManager;

/**
 * A store of one cache, indexed by a search manager (null when the cache is not searchable).
 */
public abstract class AbstractStore implements Store {

    protected final SearchManager searchManager;
    protected final String cacheName;

    protected AbstractStore(SearchManager searchManager, String cacheName) {
        this.searchManager = searchManager;
        this.cacheName = cacheName;
    }

    /**
     * The bytes the store takes in memory and on disk.
     */
    public long getOccupiedMemory() {
        return getInMemorySizeInBytes() + getOffHeapSizeInBytes() + getOnDiskSizeInBytes();
    }

    /**
     * Hands the search to the search manager, with the extractors of the cache's attributes.
     */
    @Override
    public Results executeQuery(StoreQuery query) throws SearchException {
        if (searchManager == null) {
            throw new SearchException("The cache " + cacheName + " is not searchable");
        }
        CacheConfiguration config = query.getCache().getCacheConfiguration();
        Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();
        for (SearchAttribute attribute : config.getSearchAttributes().values()) {
            extractors.put(attribute.getName(), attribute.constructExtractor(config.getClassLoader()));
        }
        return searchManager.executeQuery(query, extractors, config.getDynamicExtractor());
    }
}
