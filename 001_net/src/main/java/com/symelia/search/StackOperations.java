package com.symelia.search;

/**
 * Tokens of a query stack; groups are bracketed by BEGIN_GROUP and END_GROUP.
 */
public enum StackOperations {

  // GROUP OPERATIONS
  BEGIN_GROUP,
  END_GROUP,

  // boolean operations
  ALL,
  AND,
  OR,

  // FUNCTIONS
  ILIKE,
  GREATER_THAN,
  GREATER_THAN_EQUAL,
  LESS_THAN,
  LESS_THAN_EQUAL,
  BETWEEN,

  // FIELDS
  TERM,

  // NEGATIONS
  NOT_TERM,
  NOT_ILIKE;
}
