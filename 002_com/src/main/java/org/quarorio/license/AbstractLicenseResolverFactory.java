package org.quarorio.license;

import java.io.InputStream;

/**
 * Finds and loads a license.
 */
public abstract class AbstractLicenseResolverFactory {

  /**
   * The license found where this factory looks, or null when there is none.
   */
  public abstract License resolveLicense();

  /**
   * The license read from the given stream.
   */
  public abstract License resolveLicense(InputStream in);

  /**
   * Where the last license came from.
   */
  public abstract String getLicenseLocation();
}
