package com.symelia.search;

/**
 * Enumerates all aggregation operations
 */
public enum AggregatorOperations {
  /**
   * Ordinals follow declaration order, so add new operations only at the end.
   */
  COUNT, SUM, AVERAGE, MAX, MIN
}
