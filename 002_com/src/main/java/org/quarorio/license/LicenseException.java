package org.quarorio.license;

/**
 * A license that is missing, malformed, expired, unverifiable or too small for the requested use.
 */
public class LicenseException extends RuntimeException {

  public LicenseException(String message) {
    super(message);
  }

  /**
   * Wraps a checked failure, such as a crypto or I/O error, as an unchecked one.
   */
  public LicenseException(Throwable cause) {
    super(cause);
  }
}
