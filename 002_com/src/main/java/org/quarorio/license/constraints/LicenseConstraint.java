package org.quarorio.license.constraints;

/**
 * A rule a license must keep.
 */
public interface LicenseConstraint {

  /**
   * Throws when the license breaks the rule.
   */
  void verify();
}
