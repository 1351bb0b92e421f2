package com.symelia.search.aggregator;

/**
 * A function computed over the rows of a query or of one group.
 */
public interface Aggregator {

  /**
   * The value computed so far, handed to the user; null when no row held the attribute.
   */
  Object getResult();
}
