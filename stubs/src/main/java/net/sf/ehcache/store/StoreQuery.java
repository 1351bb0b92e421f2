/*
 * Stand-in for the cache core's class of the same name: a search of one cache as its store runs it.
 */
package net.sf.ehcache.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheStoreHelper;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.aggregator.Aggregator;
import net.sf.ehcache.search.expression.AlwaysMatch;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Criteria;

/**
 * A search of a cache: its criteria (all of them must match; none matches every element), what
 * the results hold (keys, values, attributes, aggregates), their order and grouping and how many
 * rows at most (-1 for no limit). Setters return the query; {@link #execute()} runs it on the
 * cache's store.
 */
public class StoreQuery {

    private final Cache cache;
    private final List<Criteria> criteria = new ArrayList<Criteria>();
    private final Set<Attribute> attributes = new LinkedHashSet<Attribute>();
    private final Map<Attribute, Boolean> ordering = new LinkedHashMap<Attribute, Boolean>();
    private final Set<Attribute> groupBy = new LinkedHashSet<Attribute>();
    private final List<Aggregator> aggregators = new ArrayList<Aggregator>();
    private boolean includeKeys;
    private boolean includeValues;
    private int maxResults = -1;

    public StoreQuery(Cache cache) {
        this.cache = cache;
    }

    public Cache getCache() {
        return cache;
    }

    public StoreQuery addCriteria(Criteria criteria) {
        this.criteria.add(criteria);
        return this;
    }

    public Criteria getCriteria() {
        if (criteria.isEmpty()) {
            return new AlwaysMatch();
        }
        return criteria.size() == 1 ? criteria.get(0) : new And(criteria.toArray(new Criteria[criteria.size()]));
    }

    public StoreQuery includeKeys() {
        includeKeys = true;
        return this;
    }

    public boolean requestsKeys() {
        return includeKeys;
    }

    public StoreQuery includeValues() {
        includeValues = true;
        return this;
    }

    public boolean requestsValues() {
        return includeValues;
    }

    public StoreQuery includeAttribute(Attribute attribute) {
        attributes.add(attribute);
        return this;
    }

    public Set<Attribute> requestedAttributes() {
        return Collections.unmodifiableSet(attributes);
    }

    public StoreQuery addOrderBy(Attribute attribute, boolean ascending) {
        ordering.put(attribute, ascending);
        return this;
    }

    /**
     * The attributes the rows are ordered by, in turn, each mapped to true for ascending.
     */
    public Map<Attribute, Boolean> getOrdering() {
        return Collections.unmodifiableMap(ordering);
    }

    public StoreQuery addGroupBy(Attribute attribute) {
        groupBy.add(attribute);
        return this;
    }

    public Set<Attribute> groupByAttributes() {
        return Collections.unmodifiableSet(groupBy);
    }

    public StoreQuery includeAggregator(Aggregator aggregator) {
        aggregators.add(aggregator);
        return this;
    }

    public List<Aggregator> getAggregators() {
        return Collections.unmodifiableList(aggregators);
    }

    public StoreQuery maxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    public int maxResults() {
        return maxResults;
    }

    public Results execute() {
        return new CacheStoreHelper(cache).getStore().executeQuery(this);
    }
}
