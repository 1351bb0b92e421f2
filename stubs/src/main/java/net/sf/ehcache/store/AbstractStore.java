/*
 * Stand-in for the cache core's class of the same name: the base of this library's authority stores.
 */
package net.sf.ehcache.store;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.aggregator.Aggregator;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.AttributeCriteria;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.Or;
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
     * Hands the search to the search manager, with the extractors of the cache's attributes; a
     * query naming an attribute the search manager does not know for the cache is refused.
     */
    @Override
    public Results executeQuery(StoreQuery query) throws SearchException {
        if (searchManager == null) {
            throw new SearchException("The cache " + cacheName + " is not searchable");
        }
        Set<Attribute> used = new HashSet<Attribute>(query.requestedAttributes());
        used.addAll(query.getOrdering().keySet());
        used.addAll(query.groupByAttributes());
        for (Aggregator aggregator : query.getAggregators()) {
            if (aggregator.getAttribute() != null) {
                used.add(aggregator.getAttribute());
            }
        }
        addAttributes(query.getCriteria(), used);
        used.removeAll(searchManager.getSearchAttributes(cacheName));
        if (!used.isEmpty()) {
            throw new SearchException("No search attribute " + used + " in cache " + cacheName);
        }
        CacheConfiguration config = query.getCache().getCacheConfiguration();
        Map<String, AttributeExtractor> extractors = new HashMap<String, AttributeExtractor>();
        for (SearchAttribute attribute : config.getSearchAttributes().values()) {
            extractors.put(attribute.getName(), attribute.constructExtractor(config.getClassLoader()));
        }
        return searchManager.executeQuery(query, extractors, config.getDynamicExtractor());
    }

    private static void addAttributes(Criteria criteria, Set<Attribute> used) {
        if (criteria instanceof AttributeCriteria) {
            used.add(new Attribute(((AttributeCriteria) criteria).getAttributeName()));
        }
        Criteria[] children = criteria instanceof And ? ((And) criteria).getCriterion()
                : criteria instanceof Or ? ((Or) criteria).getCriterion() : new Criteria[0];
        for (Criteria child : children) {
            addAttributes(child, used);
        }
    }
}
