package com.symelia.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a {@link Search}. Criteria are pushed in prefix form onto the query stack:
 * {@link StackOperations} followed by their operands. A group is BEGIN_GROUP, AND or OR, its
 * members, END_GROUP; a comparison is its operation and an {@link NVPair} of attribute and value;
 * BETWEEN takes the lower and upper pair and the two inclusive flags; NULL and NOT_NULL take the
 * attribute name. Sort attributes pair a name with Boolean (true: ascending), aggregators a name
 * (empty for COUNT) with {@link AggregatorOperations}; a negative maxResults means no limit.
 */
public class SearchBuilder {

  /**
   * Every call changes this one Search, and build returns that same instance, so calls made after
   * build still change it.
   */
  private final Search search = new Search();

  public SearchBuilder maxResults(int max) {
    search.maxResults = max;
    return this;
  }

  /**
   * Not kept: a key comes back as the attribute {@code __TC_KEY_FIELD} when that is asked for.
   */
  public SearchBuilder includeKeys(boolean include) {
    return this;
  }

  public SearchBuilder includeValues(boolean include) {
    search.includeValues = include;
    return this;
  }

  public SearchBuilder attribute(String name) {
    // Kept in order of first request; a repeated name is kept once.
    search.attributes.add(name);
    return this;
  }

  public SearchBuilder attributeAscending(String name) {
    // Sort keys apply in call order; TRUE means ascending.
    search.sortAttributes.add(AbstractNVPair.createNVPair(name, Boolean.TRUE));
    return this;
  }

  public SearchBuilder attributeDescending(String name) {
    search.sortAttributes.add(AbstractNVPair.createNVPair(name, Boolean.FALSE));
    return this;
  }

  public SearchBuilder groupBy(String name) {
    search.groupBy.add(name);
    return this;
  }

  public SearchBuilder count() {
    // COUNT names no attribute, so its pair carries an empty name.
    return aggregate(AggregatorOperations.COUNT, "");
  }

  public SearchBuilder sum(String name) {
    return aggregate(AggregatorOperations.SUM, name);
  }

  public SearchBuilder average(String name) {
    return aggregate(AggregatorOperations.AVERAGE, name);
  }

  public SearchBuilder min(String name) {
    return aggregate(AggregatorOperations.MIN, name);
  }

  public SearchBuilder max(String name) {
    return aggregate(AggregatorOperations.MAX, name);
  }

  public SearchBuilder all() {
    return push(StackOperations.ALL);
  }

  public SearchBuilder beginGroup() {
    return push(StackOperations.BEGIN_GROUP);
  }

  public SearchBuilder endGroup() {
    return push(StackOperations.END_GROUP);
  }

  /**
   * Only read directly after beginGroup, where it sets how the group's members combine.
   */
  public SearchBuilder and() {
    return push(StackOperations.AND);
  }

  public SearchBuilder or() {
    return push(StackOperations.OR);
  }

  public SearchBuilder term(String name, Object value) {
    return push(StackOperations.TERM, AbstractNVPair.createNVPair(name, value));
  }

  public SearchBuilder notEqualTerm(String name, Object value) {
    return push(StackOperations.NOT_TERM, AbstractNVPair.createNVPair(name, value));
  }

  /**
   * @param pattern matched case-insensitively against the whole value; '*' stands for any run of
   *                characters and '?' for one character
   */
  public SearchBuilder ilike(String name, String pattern) {
    return push(StackOperations.ILIKE, AbstractNVPair.createNVPair(name, pattern));
  }

  public SearchBuilder notIlike(String name, String pattern) {
    return push(StackOperations.NOT_ILIKE, AbstractNVPair.createNVPair(name, pattern));
  }

  public SearchBuilder isNull(String name) {
    return push(StackOperations.NULL, name);
  }

  public SearchBuilder notNull(String name) {
    return push(StackOperations.NOT_NULL, name);
  }

  public SearchBuilder greaterThan(String name, Object value) {
    return push(StackOperations.GREATER_THAN, AbstractNVPair.createNVPair(name, value));
  }

  public SearchBuilder greaterThanEqual(String name, Object value) {
    return push(StackOperations.GREATER_THAN_EQUAL, AbstractNVPair.createNVPair(name, value));
  }

  public SearchBuilder lessThan(String name, Object value) {
    return push(StackOperations.LESS_THAN, AbstractNVPair.createNVPair(name, value));
  }

  public SearchBuilder lessThanEqual(String name, Object value) {
    return push(StackOperations.LESS_THAN_EQUAL, AbstractNVPair.createNVPair(name, value));
  }

  /**
   * Each bound is its own criterion on its own attribute, so minName and maxName may differ.
   */
  public SearchBuilder between(String minName, Object min, String maxName, Object max, boolean minInclusive, boolean maxInclusive) {
    return push(StackOperations.BETWEEN, AbstractNVPair.createNVPair(minName, min), AbstractNVPair.createNVPair(maxName, max),
        minInclusive, maxInclusive);
  }

  public Search build() {
    return search;
  }

  private SearchBuilder aggregate(AggregatorOperations operation, String name) {
    search.aggregators.add(AbstractNVPair.createNVPair(name, operation));
    return this;
  }

  private SearchBuilder push(Object... items) {
    // Items are appended in the given order, which keeps the stack in prefix form.
    Collections.addAll(search.queryStack, items);
    return this;
  }

  /**
   * The query the builder fills.
   */
  public static final class Search {
    /**
     * Mixes operations, NVPairs, attribute names and Boolean flags.
     */
    private final List<Object> queryStack = new ArrayList<Object>();
    private final Set<String> attributes = new LinkedHashSet<String>();
    private final Set<String> groupBy = new LinkedHashSet<String>();
    private final List<NVPair> sortAttributes = new ArrayList<NVPair>();
    private final List<NVPair> aggregators = new ArrayList<NVPair>();
    private int maxResults = -1;
    private boolean includeValues;

    /**
     * The getters return the live collections, not copies.
     */
    public List<Object> getQueryStack() {
      return queryStack;
    }

    public boolean isIncludeValues() {
      return includeValues;
    }

    public Set<String> getAttributes() {
      return attributes;
    }

    public Set<String> getGroupByAttrs() {
      return groupBy;
    }

    public List<NVPair> getSortAttributes() {
      return sortAttributes;
    }

    public List<NVPair> getAggregatorList() {
      return aggregators;
    }

    public int getMaxResults() {
      return maxResults;
    }
  }
}
