package org.quarorio.license;

import java.util.Date;
import java.util.Properties;
import java.util.Set;

/**
 * Read access to a license's fields plus file output and signature checking.
 */
public interface License {
  
  String product();
  
  String edition();
  
  String type();

  String licensee();

  String number();

  /**
   * Capability names parsed from the comma-separated Capabilities field.
   */
  Set<String> capabilities();

  /**
   * Null when the license has no expiration date.
   */
  Date expirationDate();

  /**
   * Always false when no expiration date is set.
   */
  boolean isExpired();

  String email();

  String signature();

  /**
   * The maximum number of clients that can be connected to a server. The default is -1, which means unlimited number
   * of clients.
   */
  int maxClientCount();

  /**
   * 
   * DON'T USE ME! This method is deprecated in favor of {@link #maxServerArrayDataStorage()}
   * 
   * This gets the max storage size of Terracotta server array data storage
   * 
   * @return A string value that represents the limit, or null if none is set.
   */
  @Deprecated
  String maxServerArrayOffheap();
  
  /**
   * This gets the max storage size of Terracotta server array data storage
   * 
   * @return A string value that represents the limit, or null if none is set.
   */
  String maxServerArrayDataStorage();

  /**
   * The max Ehcache offheap size. Return null if no limit.
   * 
   * @return A string value that represents the limit.
   */
  String maxEhcacheOffheap();

  String getProperty(String key);

  String getRequiredProperty(String key);

  Properties getProperties();

  void toFile(String file);

  boolean isCapabilityEnabled(String capability);

  String fullLicenseAsString();

  /**
   * Throws when the signature does not match the signed fields.
   */
  void verify();

  boolean isWebMethodsOEM();
}
