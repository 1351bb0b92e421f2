/*
 * Stand-in for the cache core's interface of the same name: the contract a store's search index
 * implements.
 */
package net.sf.ehcache.search.impl;

import com.symelia.offheapstore.storage.listener.ListenableStorageEngine;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.util.Factory;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;
import net.sf.ehcache.store.StoreQuery;

/**
 * Indexes and searches a cache manager's searchable caches, each split into segments.
 */
public interface SearchManager {

    void startup();

    void shutdown();

    /**
     * Drops the cache and its index.
     */
    void destroy(String cacheName);

    void destroy(String cacheName, boolean keepIndexData);

    void clear(String cacheName, int segmentId);

    /**
     * False while stored data is being recovered into an index kept from a clean shutdown.
     */
    boolean shouldIndex();

    void recoveryComplete();

    void put(String cacheName, int segmentId, Element element, byte[] serializedKey, Map<String, AttributeExtractor> extractors,
             DynamicAttributesExtractor dynamicIndexer);

    void remove(String cacheName, Object uniqueKey, int segmentId, boolean isRemoval);

    Results executeQuery(StoreQuery query, Map<String, AttributeExtractor> attributeExtractors, DynamicAttributesExtractor dynIndexer);

    /**
     * The cache's attributes known so far: the configured ones and the dynamic ones seen.
     */
    Set<Attribute> getSearchAttributes(String cacheName);

    /**
     * Wraps a factory of a cache's storage engines so that each engine it makes feeds this index.
     */
    <T extends ListenableStorageEngine<Serializable, Element>> Factory<T> newSearchStorageEngineListeningFactory(
        Factory<T> storageEngineFactory, Portability<Serializable> keyPortability, CacheConfiguration cacheConfiguration);
}
