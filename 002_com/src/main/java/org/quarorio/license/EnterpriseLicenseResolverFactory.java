/*
 * Finds and loads a license by trying sources in a fixed order: a classpath resource named by a
 * system property, then file paths from two system properties, then, unless default locations are
 * skipped, two file names under the install-root directory and finally a default classpath
 * resource. Each source found is read into Properties, wrapped in an EnterpriseLicense and
 * verified before it is returned, so whatever that step throws stops the search instead of moving
 * on. licenseLocation records the last source opened, for getLicenseLocation. Debug messages go to
 * stderr only when a system property enables them.
 */
package org.quarorio.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import org.quarorio.license.util.IOUtils;
import org.quarorio.license.util.Utils;

public class EnterpriseLicenseResolverFactory extends AbstractLicenseResolverFactory {

  /**
   * Read once at class load; Boolean.getBoolean is true only when the property equals "true",
   * ignoring case.
   */
  private static final boolean DEBUG_LICENSE            = Boolean.getBoolean("org.quarorio.license.debug");

  private static final String  TC_INSTALL_ROOT          = "tc.install-root";

  private static final boolean SKIP_DEFAULT_LOCATION    = Boolean.getBoolean("org.quarorio.license.skip.default.locations");

  /**
   * Set before a source is read, so it names that source even when loading it then fails; a search
   * that finds nothing leaves the earlier value in place.
   */
  private String               licenseLocation;

  // the default location for the resource (to use via getResourceAsStream).
  private final static String  DEFAULT_LICENSE_RESOURCE_PATH = "/terracotta-license.key";

  public EnterpriseLicenseResolverFactory() {
  }

  @Override
  public License resolveLicense() {

    License license = null;
    String path = null;

    // 1. Trying to load from resource path
    path = getProperty("com.tc.productkey.resource.path");

    debugLog("Trying to load license from property " + "com.tc.productkey.resource.path" + ", value '" + path + "'");
    if (path != null) {
      // A resource that does not exist yields null and the search falls through to the file paths.
      license = resolveLicenseFromResource(path);
      if (license != null) { return license; }
    }
    
    // 2. Trying to load from file path properties
    String[] properties = { "org.quarorio.license.path", "com.tc.productkey.path" };
    
    for (String property : properties) {
      path = getProperty(property);
      debugLog("Trying to load license from property " + property + ", value '" + path + "'");
      if (path != null) {
        // Unlike the default locations, an explicit path that is not a readable file throws
        // instead of falling through.
        license = resolveLicenseFromPath(path);
        if (license != null) { return license; }
      }
    }

    if (!SKIP_DEFAULT_LOCATION) {
      // 3. Trying to load from tc.install-root
      path = getProperty(TC_INSTALL_ROOT);

      debugLog("Trying to load license from property " + TC_INSTALL_ROOT + ", value '" + path + "'");
      if (path != null) {
        // check for terracotta-license.key first
        license = loadFromDefaultPath(path + File.separator + "terracotta-license.key");
        if (license != null) { return license; }

        // then check for product.key
        license = loadFromDefaultPath(path + File.separator + "product.key");
        if (license != null) { return license; }
      }

      // 4. Try one more attempt at resource, for default name.
      debugLog("Trying to load license from resource " + DEFAULT_LICENSE_RESOURCE_PATH);
      // Like any resource path without a leading slash handling, this absolute path is looked up
      // from the classpath root.
      license = resolveLicenseFromResource(DEFAULT_LICENSE_RESOURCE_PATH);
      if (license != null) { return license; }

    }

    // null tells the caller that no source held a license.
    return null;

  }

  private License loadFromDefaultPath(String path) {
    File rootLicenseKey = new File(path);
    if (rootLicenseKey.exists()) {
      try {
        // getCanonicalPath resolves relative segments and can throw IOException, which is wrapped.
        return resolveLicenseFromPath(rootLicenseKey.getCanonicalPath());
      } catch (IOException e) {
        throw new LicenseException(e);
      }
    }

    return null;
  }

  @Override
  public String getLicenseLocation() {
    return licenseLocation;
  }

  protected License resolveLicenseFromPath(String productKeyPath) {
    debugLog("Resolving license from path " + productKeyPath);
    if (productKeyPath == null) { return null; }
    if (productKeyPath.startsWith("resource:")) {
      // For example "resource:/x.key" becomes "/x.key" and is loaded from the classpath.
      String resourcePath = productKeyPath.substring("resource:".length());
      debugLog("XXX Path starts with 'resource:', will load as resource " + resourcePath);
      return resolveLicenseFromResource(resourcePath);
    }

    File productKeyFile = new File(productKeyPath);
    // Rejects directories, missing files and unreadable files before any stream is opened.
    if (!productKeyFile.isFile() || !productKeyFile.canRead()) { throw new LicenseException("License key file " + productKeyFile.getAbsolutePath()
                                                                                             + " does not exist or cannot be read"); }

    FileInputStream in = null;
    try {
      this.licenseLocation = productKeyPath;
      in = new FileInputStream(productKeyFile);
      return resolveLicenseFromStream(in);
    } catch (FileNotFoundException e) {
      // the file was checked above, but may have become unavailable since
      throw new LicenseException(e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  protected License resolveLicenseFromResource(String resourcePath) {
    // Class.getResourceAsStream treats a path starting with "/" as absolute and any other path as
    // relative to this class's package.
    InputStream in = EnterpriseLicenseResolverFactory.class.getResourceAsStream(resourcePath);
    if (in == null) { return null; }
    try {
      this.licenseLocation = "resource " + resourcePath;
      return resolveLicenseFromStream(in);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  protected License resolveLicenseFromStream(InputStream in) {
    // A null stream yields null rather than an exception.
    if (in == null) { return null; }

    Properties licenseProps = null;

    try {
      List<String> lines = Utils.readLines(in);

      licenseProps = Utils.loadProperties(lines);

      // Verification happens before returning, so callers only ever receive a license that passed
      // verify.
      License license = new EnterpriseLicense(licenseProps);
      license.verify();
      return license;
    } catch (UnsupportedEncodingException e) {
      // Only the message is kept; the original exception is not attached as the cause.
      throw new LicenseException(e.getMessage());
    } catch (IOException e) {
      throw new LicenseException(e.getMessage());
    }
  }

  @Override
  public License resolveLicense(InputStream in) {
    // Recorded as "stream" even when in is null and no license results.
    this.licenseLocation = "stream";
    return resolveLicenseFromStream(in);
  }

  private void debugLog(String message) {
    if (DEBUG_LICENSE) {
      System.err.println(String.format("[DEBUG] %s: %s", EnterpriseLicenseResolverFactory.class.getName(), message));
      System.err.flush();
    }
  }

  /**
   * Reads a system property, trimmed.
   * 
   * @see System#getProperty(String)
   * @param key the property name
   * @return the trimmed value, or null if the property is not set
   */
  protected String getProperty(String key) {
    String value = System.getProperty(key);
    if (value != null) value = value.trim();
    return value;
  }
}
