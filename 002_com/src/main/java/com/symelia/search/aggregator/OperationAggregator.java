package com.symelia.search.aggregator;

import com.symelia.search.AggregatorOperations;

import java.util.Map;

/**
 * Count, sum, average, min or max of one attribute. Count gives an Integer (rows), sum a Long
 * (Double for float and double attributes), average a Double, min and max the attribute's own value.
 */
public class OperationAggregator implements Aggregator {

  private final AggregatorOperations operation;
  private final String attributeName;
  private int count;
  private long longSum;
  private double doubleSum;
  private boolean floating;
  private Object best;

  public OperationAggregator(AggregatorOperations operation, String attributeName) {
    this.operation = operation;
    this.attributeName = attributeName;
  }

  /**
   * Adds one row; rows without the attribute count only for COUNT.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void accept(Map<String, Object> row) {
    // COUNT counts every row, with or without the attribute, so it returns before the attribute is
    // read.
    if (operation == AggregatorOperations.COUNT) {
      count++;
      return;
    }
    Object value = row.get(attributeName);
    if (value == null) {
      return;
    }
    count++;
    switch (operation) {
      case MIN:
      case MAX:
        // Values must be Comparable with one another. The first value seeds best, and on a tie the
        // earlier value is kept.
        int cmp = best == null ? 0 : ((Comparable) value).compareTo(best);
        if (best == null || (operation == AggregatorOperations.MIN ? cmp < 0 : cmp > 0)) {
          best = value;
        }
        break;
      default:
        floating = value instanceof Float || value instanceof Double;
        longSum += ((Number) value).longValue();
        doubleSum += ((Number) value).doubleValue();
    }
  }

  @Override
  public Object getResult() {
    switch (operation) {
      case COUNT:
        return count;
      case MIN:
      case MAX:
        return best;
      case SUM:
        // The (Object) casts keep longSum a Long. Without them the conditional would promote it to
        // double.
        return count == 0 ? null : floating ? (Object) doubleSum : (Object) longSum;
      default:
        // This conditional does promote to double, so the average is always a Double: a sum of 7
        // over 2 rows gives 3.5.
        return count == 0 ? null : (floating ? doubleSum : longSum) / count;
    }
  }
}
