/*
 * Wraps a license's key/value Properties and exposes typed accessors over them, reading required
 * fields through getRequiredProperty, which trims values and rejects missing or blank ones with a
 * LicenseException. The constructor parses the Capabilities field once into a sorted set, so
 * construction itself fails when that field is absent, while every other field is read from the
 * Properties on each call. Subclasses supply toString, which fullLicenseAsString places between a
 * fixed header and the Signature line, and toFile writes that text as UTF-8. verify serializes the
 * properties together with the ignored-key set and passes the bytes and the stored signature to
 * LicenseSigner.
 */
package org.quarorio.license;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.quarorio.license.util.IOUtils;
import org.quarorio.license.util.Utils;

public abstract class AbstractLicense implements License {

  protected final Properties  properties;

  /**
   * Built once in the constructor, so a later setProperty("Capabilities", ...) changes the
   * Properties but not this set or isCapabilityEnabled.
   */
  protected final Set<String> capabilities;

  public AbstractLicense(Properties properties) {
    this.properties = properties;

    // The regex also eats whitespace around each comma, so "a , b,c" gives a, b and c; the TreeSet
    // then sorts the tokens and drops duplicates.
    String[] tokens = getRequiredProperty("Capabilities").split("\\s*,\\s*");
    capabilities = new TreeSet<String>(Arrays.asList(tokens));

  }

  public String product() {
    return getRequiredProperty("Product");
  }

  public String edition() {
    return getRequiredProperty("Edition");
  }
  
  public String type() {
    return getRequiredProperty("License Type");
  }

  public String licensee() {
    return getRequiredProperty("Licensee");
  }

  public String number() {
    return getRequiredProperty("License Number");
  }

  public String email() {
    return getProperty("Email");
  }

  public Set<String> capabilities() {
    return capabilities;
  }

  public Date expirationDate() {
    String dateValue = properties.getProperty("Expiration Date");
    // A license without this field never expires: null is returned and isExpired is false.
    if (dateValue == null) { return null; }
    
    try {
      return LicenseConstants.dateFormatter().parse(dateValue);
    } catch (ParseException e) {
      throw new LicenseException("Date format should be: " + "yyyy-MM-dd".toUpperCase() + ". Date value was " + dateValue);
    }
  }

  public boolean isExpired() {
    // Compares against the current time; the date string is parsed again on each call.
    return expirationDate() != null && new Date().after(expirationDate());
  }

  public String signature() {
    return getRequiredProperty("Signature");
  }

  public int maxClientCount() {
    // The first key takes precedence over the second; a non-numeric value makes Integer.valueOf
    // throw NumberFormatException.
    String maxCount = properties.getProperty("terracotta.maxClientCount");
    
    if (maxCount == null) {
      maxCount = properties.getProperty("Max Client Count");
    }
    
    // -1 is returned when neither key is present.
    return maxCount == null ? -1 : Integer.valueOf(maxCount);
  }

  public String maxServerArrayOffheap() {
    return maxServerArrayDataStorage();
  }
  
  public String maxServerArrayDataStorage() {
    // The off-heap key wins when both are set.
    String value = getProperty("terracotta.serverArray.maxOffHeap");
    if (value == null) {
      value = getProperty("terracotta.serverArray.maxDataStorage");
    }
    return value;
  }
  
  public String maxEhcacheOffheap() {
    return getProperty("ehcache.maxOffHeap");
  }

  public String getRequiredProperty(String key) {
    String value = properties.getProperty(key);
    // A value of only whitespace counts as missing, just like an absent key.
    if (value == null || value.trim().length() == 0) { throw new LicenseException("License key invalid. Required field '" + key + "' is missing"); }
    return value.trim();
  }

  public String getProperty(String key) {
    String value = properties.getProperty(key);
    return value != null ? value.trim() : null;
  }

  /**
   * Writes straight into the shared Properties, so it changes what toString prints and the bytes
   * verify checks.
   */
  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  public Properties getProperties() {
    return properties;
  }

  public boolean isCapabilityEnabled(String capability) {
    return capabilities.contains(capability);
  }
  
  public boolean isWebMethodsOEM() {
    return Boolean.valueOf(getProperty("webMethods OEM"));
  }

  public void toFile(String file) {
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")));
      writer.println(fullLicenseAsString());
    } catch (IOException e) {
      throw new LicenseException(e);
    } finally {
      // writer stays null if opening the file fails, so closing is left to closeQuietly.
      IOUtils.closeQuietly(writer);
    }
  }

  public String fullLicenseAsString() {
    StringBuilder sb = new StringBuilder();
    sb.append("# This software license, granted by Example Software Ltd. - a Sample Holdings subsidiary, is valid for and may only be used\n");
    sb.append("# by the licensee of this product (\"Licensee\").\n");
    sb.append("# Descriptor version: 4").append("\n");
    sb.append("# ------------------------------------------------------------------------------------\n");
    // The subclass's toString supplies the field lines between the header and the signature.
    sb.append(toString()).append("\n");
    sb.append("Signature: " + signature()).append("\n");
    return sb.toString();
  }

  public void verify() {
    try {
      // The encoding exception is wrapped as a LicenseException.
      new LicenseSigner().verify(Utils.toBytes(properties, LicenseConstants.IGNORED_KEYS, "UTF-8"), signature());
    } catch (UnsupportedEncodingException e) {
      throw new LicenseException(e);
    }
  }

}
