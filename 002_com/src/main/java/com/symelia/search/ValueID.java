package com.symelia.search;

/**
 * Identifies the value a key was indexed with (the element id).
 */
public class ValueID {

  /**
   * There is no equals or hashCode, so two instances with the same id are different map keys.
   */
  private final long id;

  public ValueID(long id) {
    this.id = id;
  }

  public long toLong() {
    return id;
  }

  @Override
  public String toString() {
    return "ValueID(" + id + ")";
  }
}
