package com.symelia.search;

/**
 * Enumeration of various stack operations.
 */
public enum StackOperations {
  /**
   * Begin group operation. Similar to opening parenthesis.
   */
  BEGIN_GROUP,
  /**
   * End group operation. Similar to closing parenthesis.
   */
  END_GROUP,
  /**
   * All operation. Used as a Criteria value.
   */
  ALL,
  /**
   * Boolean AND operation used in resolving 2 criteria expressions.
   */
  AND,
  /**
   * Boolean OR operation used in resolving 2 criteria expressions.
   */
  OR,
  /**
   * Case sensitive equals operation.
   */
  ILIKE,
  /**
   * Right and operand greater than operation. Used as a criteria value.
   */
  GREATER_THAN,
  /**
   * Right and operand greater than equals operation. Used as a criteria value.
   */
  GREATER_THAN_EQUAL,
  /**
   * Right and operand less than operation. Used as a criteria value.
   */
  LESS_THAN,
  /**
   * Right and operand less than equals operation. Used as a criteria value.
   */
  LESS_THAN_EQUAL,
  /**
   * Right operand between operation. 2 values separated by BETWEEN operator. Used as a criteria value. 
   */
  BETWEEN,
  /**
   * Term value. Used as a criteria value.
   */
  TERM,
  /**
   * Not term value. Used as a criteria value.
   */
  NOT_TERM,

  /**
   * Case sensitive not equals operation.
   */
  NOT_ILIKE,

  /**
   * Added after NOT_ILIKE. Keep new constants at the end so existing ordinals stay stable.
   */
  NULL,

  /**
   * Pairs with NULL the way NOT_TERM pairs with TERM and NOT_ILIKE with ILIKE.
   */
  NOT_NULL;
}
