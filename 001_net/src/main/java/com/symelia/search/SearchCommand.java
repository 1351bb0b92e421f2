/*
 * Seven command constants, from PUT through REPLACE, ending with NOT_SET.
 */
package com.symelia.search;

public enum SearchCommand {

  PUT,
  REMOVE,
  CLEAR,
  REMOVE_IF_VALUE_EQUAL,
  PUT_IF_ABSENT,
  REPLACE,
  NOT_SET;
}
