/*
 * Holds one search row. The constructor stores the key, the value id and the given lists and set,
 * and each getter returns the same reference it stored. One class therefore serves both the
 * grouped and the non-grouped result view.
 */
package com.symelia.search;

import com.symelia.search.aggregator.Aggregator;

import java.util.List;
import java.util.Set;

/**
 * One row of a search: a document, or a group of documents with its aggregators.
 */
final class QueryResult implements NonGroupedQueryResult, GroupedQueryResult {

  private final String key;
  private final ValueID value;
  private final List<NVPair> attributes;
  private final List<NVPair> sortAttributes;
  /**
   * Attribute values shared by the row's group; stored as passed, not copied.
   */
  private final Set<NVPair> groupedAttributes;
  /**
   * Aggregators of this row's group, returned as the same list passed in.
   */
  private final List<Aggregator> aggregators;

  QueryResult(String key, ValueID value, List<NVPair> attributes, List<NVPair> sortAttributes,
              Set<NVPair> groupedAttributes, List<Aggregator> aggregators) {
    this.key = key;
    this.value = value;
    this.attributes = attributes;
    this.sortAttributes = sortAttributes;
    this.groupedAttributes = groupedAttributes;
    this.aggregators = aggregators;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public ValueID getValue() {
    return value;
  }

  @Override
  public List<NVPair> getAttributes() {
    return attributes;
  }

  @Override
  public List<NVPair> getSortAttributes() {
    return sortAttributes;
  }

  @Override
  public Set<NVPair> getGroupedAttributes() {
    return groupedAttributes;
  }

  @Override
  public List<Aggregator> getAggregators() {
    return aggregators;
  }
}
