package com.symelia.search;

/**
 * Enumeration of all assemblage commands
 */
public enum SearchCommand {
  /**
   * Ordinals follow declaration order, so add new commands only at the end.
   */
  PUT, REMOVE, CLEAR, REMOVE_IF_VALUE_EQUAL, PUT_IF_ABSENT, REPLACE, DESTROY, SNAPSHOT, RELEASE_RESULTS, NOT_SET;
}
