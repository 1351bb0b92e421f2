/*
 * Accumulates license fields into one Properties object through chained setters, then turns them
 * into an EnterpriseLicense, either unsigned or signed with a private key. The size setters and
 * the string date setter check their input first, so a rejected value throws before anything is
 * stored. Both create methods stamp the issue date with the current date and run every constraint
 * from LicenseContraintsFactory against the result; createLicense also signs the serialized
 * properties and verifies the signature. The license shares this builder's Properties, so setter
 * calls made afterwards change it too.
 */
package org.quarorio.license;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import org.quarorio.license.constraints.LicenseConstraint;
import org.quarorio.license.constraints.LicenseContraintsFactory;
import org.quarorio.license.util.MemorySizeParser;
import org.quarorio.license.util.Utils;

public class LicenseBuilder {

  private final Properties properties = new Properties();
  /**
   * Only read by createLicense, so it must be set before that call.
   */
  private InputStream      privateKeyInputStream;

  public LicenseBuilder() {
  }

  public LicenseBuilder setProduct(String product) {
    properties.setProperty("Product", product);
    return this;
  }

  public LicenseBuilder setEdition(String edition) {
    properties.setProperty("Edition", edition);
    return this;
  }

  public LicenseBuilder setLicenseType(String type) {
    properties.setProperty("License Type", type);
    return this;
  }

  public LicenseBuilder setLicenseNumber(String number) {
    properties.setProperty("License Number", number);
    return this;
  }

  public LicenseBuilder setLicensee(String licensee) {
    properties.setProperty("Licensee", licensee);
    return this;
  }

  public LicenseBuilder setEmail(String email) {
    properties.setProperty("Email", email);
    return this;
  }

  public LicenseBuilder setCapabilities(String commaSeparatedCabapilities) {
    // Stored as given; AbstractLicense later splits it on commas and the whitespace around them.
    properties.setProperty("Capabilities", commaSeparatedCabapilities);
    return this;
  }

  public LicenseBuilder setCapabilities(Collection<String> capabilities) {
    // For example a and b become "a, b", which splits back into the same two capabilities.
    properties.setProperty("Capabilities", Utils.join(capabilities, ", "));
    return this;
  }

  public LicenseBuilder setEhcacheMaxOffheap(String maxSize) {
    // Called only for its effect; the parsed value is discarded and the original string is stored.
    MemorySizeParser.parse(maxSize);
    properties.setProperty("ehcache.maxOffHeap", maxSize);
    return this;
  }

  public LicenseBuilder setTerracottaServerArrayMaxDataStorage(String maxSize) {
    MemorySizeParser.parse(maxSize);
    properties.setProperty("terracotta.serverArray.maxDataStorage", maxSize);
    return this;
  }

  public LicenseBuilder setMaxClientCount(int maxClientCount) {
    properties.setProperty("Max Client Count", String.valueOf(maxClientCount));
    return this;
  }

  public LicenseBuilder setExpirationDate(String date) {
    try {
      // Parsing only checks the format; the parsed Date is discarded and the string is stored
      // unchanged.
      LicenseConstants.dateFormatter().parse(date);
    } catch (ParseException e) {
      // The ParseException is not attached as the cause.
      throw new LicenseException("Date format should be: " + "yyyy-MM-dd".toUpperCase());
    }
    properties.setProperty("Expiration Date", date);
    return this;
  }

  public LicenseBuilder setExpirationDate(Date date) {
    properties.setProperty("Expiration Date", LicenseConstants.dateFormatter().format(date));
    return this;
  }

  public LicenseBuilder setPrivateKeyInputStream(InputStream privateKeyInputStream) {
    this.privateKeyInputStream = privateKeyInputStream;
    return this;
  }

  public LicenseBuilder addProperty(String key, String value) {
    properties.setProperty(key, value);
    return this;
  }

  public LicenseBuilder addProperties(Properties props) {
    // Keys already set are overwritten by the incoming values.
    properties.putAll(props);
    return this;
  }

  public License createUnsignedLicense() {
    // Overwritten on each call, so a reused builder stamps a new issue date.
    properties.setProperty("Date of Issue", LicenseConstants.dateFormatter().format(new Date()));
    // No signature check is made here.
    properties.setProperty("Signature", "unsigned");

    License license = new EnterpriseLicense(properties);
    validateConstraints(license);
    return license;
  }

  public License createLicense() {
    properties.setProperty("Date of Issue", LicenseConstants.dateFormatter().format(new Date()));
    try {
      // Date of Issue is set first so it is part of the serialized bytes unless it is in
      // IGNORED_KEYS.
      byte[] licenseBytes = Utils.toBytes(properties, LicenseConstants.IGNORED_KEYS, "UTF-8");
      String signature = new LicenseSigner().sign(licenseBytes, privateKeyInputStream);
      properties.setProperty("Signature", signature);
    } catch (UnsupportedEncodingException e) {
      throw new LicenseException(e);
    }

    License license = new EnterpriseLicense(properties);
    // Re-checks the new signature through the same verify that resolved licenses go through,
    // before any constraint runs.
    license.verify();
    validateConstraints(license);
    return license;
  }

  private void validateConstraints(License license) {

    // Each constraint's verify runs in turn, so the first to fail stops the build.
    for (LicenseConstraint constraint : LicenseContraintsFactory.getAllContraints(license)) {
      constraint.verify();
    }

  }

}
