package com.symelia.offheapstore.util;

/**
 * Formatting helpers for log and toString output.
 */
public final class DebuggingUtils {

  private static final String[] SUFFIXES = {"", "k", "M", "G", "T", "P", "E"};

  private DebuggingUtils() {
  }

  /**
   * Formats a byte count with the largest binary suffix that divides it exactly, e.g. 2048 as "2k".
   */
  public static String toBase2SuffixedString(long n) {
    int i = 0;
    // The n != 0 test stops zero, which 1024 divides endlessly, so 0 gives "0".
    while (n != 0 && n % 1024 == 0 && i < SUFFIXES.length - 1) {
      n /= 1024;
      i++;
    }
    return n + SUFFIXES[i];
  }
}
