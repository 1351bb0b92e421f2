package com.symelia.search;

import com.symelia.search.aggregator.Aggregator;

import java.util.List;
import java.util.Set;

/**
 * Result of a grouped aggregation IndexQuery operation.
 */
public interface GroupedQueryResult extends IndexQueryResult {
  /**
   * Returns the aggregators found in this query result.
   * @return a non-null List of Aggregators
   */
  public List<Aggregator> getAggregators();

  /**
   * Returns a Set of NVPairs used in this grouped aggregation query.
   * 
   * @return a non-null set.
   */
  public Set<NVPair> getGroupedAttributes();
}
