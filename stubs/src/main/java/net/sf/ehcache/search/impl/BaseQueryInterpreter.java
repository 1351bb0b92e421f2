/*
 * Stand-in for the cache core's class of the same name: walks a store query for an interpreter.
 */
package net.sf.ehcache.search.impl;

import java.util.Map;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.ExecutionHints;
import net.sf.ehcache.search.aggregator.Aggregator;
import net.sf.ehcache.search.expression.AlwaysMatch;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Between;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.search.expression.GreaterThanOrEqual;
import net.sf.ehcache.search.expression.ILike;
import net.sf.ehcache.search.expression.InCollection;
import net.sf.ehcache.search.expression.IsNull;
import net.sf.ehcache.search.expression.LessThan;
import net.sf.ehcache.search.expression.LessThanOrEqual;
import net.sf.ehcache.search.expression.NotEqualTo;
import net.sf.ehcache.search.expression.NotILike;
import net.sf.ehcache.search.expression.NotNull;
import net.sf.ehcache.search.expression.Or;
import net.sf.ehcache.store.StoreQuery;

/**
 * Turns a store query into calls of its callbacks: first what the results hold (max results, keys,
 * values, attributes, ordering, grouping, aggregators), then the criteria. Each criteria
 * node fires one callback; the subclass descends into And, Or and InCollection itself.
 */
public abstract class BaseQueryInterpreter {

    public void process(StoreQuery query) {
        maxResults(query.maxResults());
        includeKeys(query.requestsKeys());
        includeValues(query.requestsValues());
        for (Attribute attribute : query.requestedAttributes()) {
            attribute(attribute.getAttributeName());
        }
        for (Map.Entry<Attribute, Boolean> order : query.getOrdering().entrySet()) {
            if (order.getValue()) {
                attributeAscending(order.getKey().getAttributeName());
            } else {
                attributeDescending(order.getKey().getAttributeName());
            }
        }
        for (Attribute attribute : query.groupByAttributes()) {
            groupBy(attribute.getAttributeName());
        }
        for (Aggregator aggregator : query.getAggregators()) {
            aggregator(aggregator);
        }
        processCriteria(query.getCriteria());
    }

    private void aggregator(Aggregator aggregator) {
        String name = aggregator.getAttribute() == null ? null : aggregator.getAttribute().getAttributeName();
        switch (aggregator.getFunction()) {
            case COUNT:
                count();
                break;
            case MAX:
                max(name);
                break;
            case MIN:
                min(name);
                break;
            case SUM:
                sum(name);
                break;
            default:
                average(name);
        }
    }

    /**
     * Fires the callback of this one node.
     */
    protected void processCriteria(Criteria criteria) {
        if (criteria instanceof AlwaysMatch) {
            all();
        } else if (criteria instanceof And) {
            and((And) criteria);
        } else if (criteria instanceof Or) {
            or((Or) criteria);
        } else if (criteria instanceof EqualTo) {
            equalTo((EqualTo) criteria);
        } else if (criteria instanceof NotEqualTo) {
            notEqualTerm((NotEqualTo) criteria);
        } else if (criteria instanceof ILike) {
            ilike((ILike) criteria);
        } else if (criteria instanceof NotILike) {
            notIlike((NotILike) criteria);
        } else if (criteria instanceof IsNull) {
            isNull((IsNull) criteria);
        } else if (criteria instanceof NotNull) {
            notNull((NotNull) criteria);
        } else if (criteria instanceof GreaterThan) {
            greaterThan((GreaterThan) criteria);
        } else if (criteria instanceof GreaterThanOrEqual) {
            greaterThanEqual((GreaterThanOrEqual) criteria);
        } else if (criteria instanceof LessThan) {
            lessThan((LessThan) criteria);
        } else if (criteria instanceof LessThanOrEqual) {
            lessThanEqual((LessThanOrEqual) criteria);
        } else if (criteria instanceof Between) {
            between((Between) criteria);
        } else {
            in((InCollection) criteria);
        }
    }

    protected abstract void maxResults(int maxResults);

    protected abstract void includeKeys(boolean include);

    protected abstract void includeValues(boolean include);

    protected abstract void max(String attributeName);

    protected abstract void min(String attributeName);

    protected abstract void sum(String attributeName);

    protected abstract void average(String attributeName);

    protected abstract void count();

    protected abstract void attribute(String attributeName);

    protected abstract void attributeAscending(String attributeName);

    protected abstract void attributeDescending(String attributeName);

    protected abstract void groupBy(String attributeName);

    /**
     * Not called: no query of this stand-in carries hints.
     */
    protected abstract void setHints(ExecutionHints hints);

    protected abstract void all();

    protected abstract void and(And criteria);

    protected abstract void or(Or criteria);

    protected abstract void equalTo(EqualTo criteria);

    protected abstract void notEqualTerm(NotEqualTo criteria);

    protected abstract void ilike(ILike criteria);

    protected abstract void notIlike(NotILike criteria);

    protected abstract void isNull(IsNull criteria);

    protected abstract void notNull(NotNull criteria);

    protected abstract void greaterThan(GreaterThan criteria);

    protected abstract void greaterThanEqual(GreaterThanOrEqual criteria);

    protected abstract void lessThan(LessThan criteria);

    protected abstract void lessThanEqual(LessThanOrEqual criteria);

    protected abstract void between(Between criteria);

    protected abstract void in(InCollection criteria);
}
