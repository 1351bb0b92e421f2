/*
 * Renders a license's properties as "key: value" lines ended by the platform line separator: keys
 * in PRINT_ORDER come first in that order, then every remaining key in sorted order, with keys in
 * LicenseConstants.IGNORED_KEYS left out of both passes. AbstractLicense.fullLicenseAsString puts
 * this text between its header and the signature.
 */
package org.quarorio.license;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class EnterpriseLicense extends AbstractLicense {

  private final static String NEWLINE = System.getProperty("line.separator");

  /**
   * Keys in this list that the license does not contain are simply skipped.
   */
  private final static List<String> PRINT_ORDER = Arrays.asList(new String[] {
  
          "Date of Issue",
          "Expiration Date",
          "License Type",
          "License Number",
          "Licensee",
          "Email",
          "Product",
          "Edition",
          "Capabilities",
          "Max Client Count",
          "webMethods OEM",
          "ehcache.maxOffHeap",
          "terracotta.serverArray.maxOffHeap",
          "terracotta.serverArray.maxDataStorage"
  });

  public EnterpriseLicense(Properties properties) {
    super(properties);
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public String toString() {
    StringBuffer sb = new StringBuffer();

    // Copying into a TreeSet gives the second pass alphabetical order; the raw cast relies on
    // every key being a String.
    Set<String> keys = new TreeSet<String>((Set) properties.keySet());
    
    // print the known keys first, in a fixed order
    for(String orderedKey : PRINT_ORDER) {
      String value = properties.getProperty(orderedKey);
      if (value != null && !LicenseConstants.IGNORED_KEYS.contains(orderedKey)) {
        addLine(sb, orderedKey, value);
      }
    }
    
    // print all other keys that are not ignored
    for(String key : keys) {
      // Keys already printed by the first loop are skipped so no line appears twice.
      if (PRINT_ORDER.contains(key)) continue;
      
      String value = properties.getProperty(key);
      if (!LicenseConstants.IGNORED_KEYS.contains(key)) {
        addLine(sb, key, value);
      }
    }
    return sb.toString();
  }

  private StringBuffer addLine(StringBuffer sb, String key, String value) {
    return sb.append(key).append(": ").append(value).append(NEWLINE);
  }

}
