/*
 * Two read directions, where getDefault chooses REVERSE for callers.
 */
package com.symelia.frs.io;

public enum Direction {
  FORWARD, REVERSE;
  
  public static Direction getDefault() {
    return REVERSE;
  }
}
