package org.quarorio.license;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Set;

/**
 * Names and formats shared by the license classes.
 */
public class LicenseConstants {

  /**
   * Keys left out of the signed bytes and of the printed license.
   */
  public static final Set<String> IGNORED_KEYS                 = Collections.singleton("Signature");

  /**
   * These are capability names per product and edition. The QUARTZ and SESSIONS editions grant
   * none.
   */
  public static final String[]    CAPABILITIES_SUITE_DX        = { "ehcache offheap" };
  public static final String[]    CAPABILITIES_SUITE_EX        = { "ehcache offheap" };
  public static final String[]    CAPABILITIES_SUITE_FX        = { "ehcache offheap", "wan replication" };
  public static final String[]    CAPABILITIES_EHCACHE_DX      = { "ehcache offheap" };
  public static final String[]    CAPABILITIES_EHCACHE_EX      = { "ehcache offheap" };
  public static final String[]    CAPABILITIES_EHCACHE_FX      = { "ehcache offheap", "wan replication" };
  public static final String[]    CAPABILITIES_QUARTZ_DX       = {};
  public static final String[]    CAPABILITIES_QUARTZ_EX       = {};
  public static final String[]    CAPABILITIES_QUARTZ_FX       = {};
  public static final String[]    CAPABILITIES_SESSIONS_DX     = {};
  public static final String[]    CAPABILITIES_SESSIONS_EX     = {};
  public static final String[]    CAPABILITIES_SESSIONS_FX     = {};
  public static final String[]    CAPABILITIES_BIGMEMORYGO_GO  = { "ehcache offheap" };

  /**
   * A new formatter each call: SimpleDateFormat is not thread-safe. Parsing is strict.
   */
  public static DateFormat dateFormatter() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    // Strict parsing rejects a month of 13 instead of rolling it into the next year.
    format.setLenient(false);
    return format;
  }
}
