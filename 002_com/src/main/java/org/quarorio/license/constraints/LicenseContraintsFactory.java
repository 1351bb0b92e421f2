/*
 * Wraps one license in three constraints that check nothing themselves: each verify only calls
 * license accessors or the memory-size parser, so a constraint fails just when one of those calls
 * throws.
 */
package org.quarorio.license.constraints;

import java.util.Arrays;

import org.quarorio.license.License;
import org.quarorio.license.util.MemorySizeParser;

/**
 * The rules every license keeps: its identifying fields are present, and its expiration date and
 * sizes, where set, are well formed.
 */
public class LicenseContraintsFactory {

  public static Iterable<LicenseConstraint> getAllContraints(final License license) {
    LicenseConstraint requiredFields = new LicenseConstraint() {
      public void verify() {
        license.product();
        license.edition();
        license.type();
        license.licensee();
        license.number();
      }
    };
    LicenseConstraint expirationDate = new LicenseConstraint() {
      public void verify() {
        license.expirationDate();
      }
    };
    LicenseConstraint sizes = new LicenseConstraint() {
      public void verify() {
        // An unset size is skipped and passes; a set one such as "512m" must parse, else
        // IllegalArgumentException.
        for (String size : new String[] { license.maxEhcacheOffheap(), license.maxServerArrayDataStorage() }) {
          if (size != null) {
            MemorySizeParser.parse(size);
          }
        }
      }
    };
    return Arrays.asList(requiredFields, expirationDate, sizes);
  }
}
