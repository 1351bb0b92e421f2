package com.symelia.search;

import java.util.List;
import java.util.Set;

/**
 * A query on one index, as {@link SearchBuilder} builds it.
 */
public interface IndexQuery {

  /**
   * The criteria in prefix form: {@link StackOperations} followed by their operands. A group is
   * BEGIN_GROUP, AND or OR, its members, END_GROUP; a comparison is its operation and an
   * {@link NVPair} of attribute and value; BETWEEN takes the lower and upper pair and the two
   * inclusive flags; NULL and NOT_NULL take the attribute name.
   */
  List<Object> getQueryStack();

  boolean isIncludeKeys();

  boolean isIncludeValues();

  Set<String> getAttributes();

  Set<String> getGroupByAttrs();

  /**
   * Pairs of attribute name and Boolean (true: ascending), most significant first.
   */
  List<NVPair> getSortAttributes();

  /**
   * Pairs of attribute name (empty for COUNT) and {@link AggregatorOperations}, in request order.
   */
  List<NVPair> getAggregatorList();

  /**
   * The most rows (or groups) returned; negative for no limit.
   */
  int getMaxResults();
}
