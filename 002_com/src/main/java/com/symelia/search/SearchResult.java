package com.symelia.search;

import com.symelia.search.aggregator.Aggregator;

import java.util.List;

/**
 * What a search returns: the rows, the query-wide aggregators and whether anything matched.
 */
public class SearchResult<T extends IndexQueryResult> {

  private final List<T> queryResults;
  private final List<Aggregator> aggregators;
  private final boolean anyCriteriaMatch;

  /**
   * The lists are kept as passed. anyCriteriaMatch is taken as given, not derived from the rows.
   */
  public SearchResult(List<T> queryResults, List<Aggregator> aggregators, boolean anyCriteriaMatch) {
    this.queryResults = queryResults;
    this.aggregators = aggregators;
    this.anyCriteriaMatch = anyCriteriaMatch;
  }

  public List<T> getQueryResults() {
    return queryResults;
  }

  public List<Aggregator> getAggregators() {
    return aggregators;
  }

  /**
   * True when at least one document matched the criteria.
   */
  public boolean isAnyCriteriaMatch() {
    return anyCriteriaMatch;
  }
}
