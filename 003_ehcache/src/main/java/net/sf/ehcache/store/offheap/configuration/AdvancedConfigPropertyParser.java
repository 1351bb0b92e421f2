/*
 * Resolves off-heap tuning values from system properties through one lookup shared by every
 * getter, then converts the trimmed text to a long, a boolean or a byte count; an absent property
 * yields the caller's default.
 */
package net.sf.ehcache.store.offheap.configuration;

/**
 * Reads advanced off-heap settings from system properties: {@code net.sf.ehcache.offheap.<cacheName>.<property>} for
 * one cache, else {@code net.sf.ehcache.offheap.<property>}, else the default.
 */
public final class AdvancedConfigPropertyParser {

  private static final String PREFIX = "net.sf.ehcache.offheap.";

  private AdvancedConfigPropertyParser() {
  }

  public static long getAdvancedLongConfigProperty(String property, String cacheName, long defaultValue) {
    String value = lookup(property, cacheName);
    // A present but non-numeric value throws NumberFormatException instead of falling back to the
    // default.
    return value == null ? defaultValue : Long.parseLong(value);
  }

  public static long getAdvancedLongConfigProperty(String property, long defaultValue) {
    return getAdvancedLongConfigProperty(property, null, defaultValue);
  }

  public static boolean getAdvancedBooleanConfigProperty(String property, String cacheName, boolean defaultValue) {
    String value = lookup(property, cacheName);
    // Boolean.parseBoolean yields true only for "true" in any case, so any other present text
    // gives false, not the default.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static boolean getAdvancedBooleanConfigProperty(String property, boolean defaultValue) {
    return getAdvancedBooleanConfigProperty(property, null, defaultValue);
  }

  /**
   * Reads a size in bytes, written as a number with an optional k, m or g suffix (powers of 1024).
   */
  public static long getAdvancedMemorySizeConfigProperty(String property, String cacheName, long defaultValue) {
    String value = lookup(property, cacheName);
    if (value == null) {
      return defaultValue;
    }
    // Index 0, 1 or 2 in "kmg" becomes a shift of 10, 20 or 30 bits; "512m" gives 512 << 20 =
    // 536870912.
    int shift = "kmg".indexOf(Character.toLowerCase(value.charAt(value.length() - 1)));
    if (shift < 0) {
      return Long.parseLong(value);
    }
    return Long.parseLong(value.substring(0, value.length() - 1)) << (10 * (shift + 1));
  }

  private static String lookup(String property, String cacheName) {
    // The overloads without a cache name pass null and so read only the global property.
    String value = cacheName == null ? null : System.getProperty(PREFIX + cacheName + "." + property);
    if (value == null) {
      value = System.getProperty(PREFIX + property);
    }
    return value == null ? null : value.trim();
  }
}
