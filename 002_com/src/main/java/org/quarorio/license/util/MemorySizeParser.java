package org.quarorio.license.util;

/**
 * Parses memory sizes such as "512m" or "4g": a whole number with an optional unit k, m, g or t
 * (either case); no unit means bytes.
 */
public class MemorySizeParser {

  private static final String UNITS = "kmgt";

  public static long parse(String size) {
    if (size == null || size.trim().length() == 0) { throw new IllegalArgumentException("Memory size must not be empty"); }
    String value = size.trim().toLowerCase();
    int shift = 0;
    int unit = UNITS.indexOf(value.charAt(value.length() - 1));
    if (unit >= 0) {
      // The units k, m, g and t give shifts of 10, 20, 30 and 40, so "4g" is 4 << 30.
      shift = 10 * (unit + 1);
      value = value.substring(0, value.length() - 1);
    }
    long number;
    try {
      number = Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid memory size: " + size);
    }
    // Rejects negatives and values the shift would overflow. With t, the largest allowed is
    // 8388607.
    if (number < 0 || number > (Long.MAX_VALUE >> shift)) { throw new IllegalArgumentException("Invalid memory size: " + size); }
    return number << shift;
  }
}
