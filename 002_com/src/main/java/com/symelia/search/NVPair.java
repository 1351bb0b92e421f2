package com.symelia.search;

/**
 * A named attribute value.
 */
public interface NVPair {

  String getName();

  /**
   * For a query this must fit the attribute's ValueType, otherwise an IndexException is thrown.
   */
  Object getObjectValue();
}
