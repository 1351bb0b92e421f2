/*
 * Maps a product and edition pair to its capability names from LicenseConstants, using a static
 * table that is filled once at class load and keyed by "product|edition".
 */
package org.quarorio.license.util;

import java.util.HashMap;
import java.util.Map;

import org.quarorio.license.LicenseConstants;

public class CapabilitiesFactory {

  /**
   * Written only in the static initializer and only read afterwards.
   */
  private static final Map<String, String[]> map = new HashMap<String, String[]>();

  static {
    //@formatter:off
    map.put("Enterprise Suite|DX", LicenseConstants.CAPABILITIES_SUITE_DX);
    map.put("Enterprise Suite|EX", LicenseConstants.CAPABILITIES_SUITE_EX);
    map.put("Enterprise Suite|FX", LicenseConstants.CAPABILITIES_SUITE_FX);
    map.put("Ehcache|DX", LicenseConstants.CAPABILITIES_EHCACHE_DX);
    map.put("Ehcache|EX", LicenseConstants.CAPABILITIES_EHCACHE_EX);
    map.put("Ehcache|FX", LicenseConstants.CAPABILITIES_EHCACHE_FX);
    map.put("Quartz|DX", LicenseConstants.CAPABILITIES_QUARTZ_DX);
    map.put("Quartz|EX", LicenseConstants.CAPABILITIES_QUARTZ_EX);
    map.put("Quartz|FX", LicenseConstants.CAPABILITIES_QUARTZ_FX);
    map.put("Sessions|DX", LicenseConstants.CAPABILITIES_SESSIONS_DX);
    map.put("Sessions|EX", LicenseConstants.CAPABILITIES_SESSIONS_EX);
    map.put("Sessions|FX", LicenseConstants.CAPABILITIES_SESSIONS_FX);
    map.put("BigMemory Go|Go", LicenseConstants.CAPABILITIES_BIGMEMORYGO_GO);
    //@formatter:on
  }

  public static String[] getCapabilitiesFor(String product, String edition) {
    // Builds the key the same way as the table, so ("Quartz", "EX") reads the "Quartz|EX" entry. A
    // null product becomes "null|EX", which matches no entry.
    String[] capabilities = map.get(product + "|" + edition);

    // An unknown pair yields a new empty array, never null.
    return capabilities == null ? new String[0] : capabilities;
  }
}
