/*
 * Checks how the resolver factory finds a license through the org.quarorio.license.path system
 * property. No property gives null, while a named file that is missing or a license whose
 * signature fails verification is refused with a LicenseException. The property is cleared after
 * each test so that one test's path cannot leak into the next.
 */
package org.quarorio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnterpriseLicenseResolverFactoryTest {

  private static final String PATH_PROPERTY = "org.quarorio.license.path";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void clearProperty() {
    System.clearProperty(PATH_PROPERTY);
  }

  @Test
  public void noPropertyAndNoDefaultMeansNoLicense() {
    // Passes only where no default license is found in the test environment.
    assertNull(new EnterpriseLicenseResolverFactory().resolveLicense());
  }

  @Test
  public void namedFileThatDoesNotExistIsRefused() {
    System.setProperty(PATH_PROPERTY, new File(folder.getRoot(), "missing.key").getPath());
    try {
      new EnterpriseLicenseResolverFactory().resolveLicense();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("does not exist or cannot be read"));
    }
  }

  @Test
  public void foundLicenseWhoseSignatureCannotBeVerifiedIsRefused() throws IOException {
    File key = folder.newFile("license.key");
    FileOutputStream out = new FileOutputStream(key);
    // A well-formed license with a comment line and every field it needs to parse, whose Signature
    // value verification refuses.
    out.write(("# a comment\nLicense Type: Trial\nProduct: Ehcache\nCapabilities: ehcache offheap, wan replication\n"
               + "ehcache.maxOffHeap: 1g\nSignature: c2lnbmVk\n").getBytes("UTF-8"));
    out.close();
    System.setProperty(PATH_PROPERTY, key.getPath());
    EnterpriseLicenseResolverFactory factory = new EnterpriseLicenseResolverFactory();
    try {
      factory.resolveLicense();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("signature cannot be verified"));
    }
    // The location is recorded even though resolving the license failed.
    assertEquals(key.getPath(), factory.getLicenseLocation());
  }
}
