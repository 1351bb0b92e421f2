/*
 * Checks the license builder, the expiry of EnterpriseLicense, MemorySizeParser and
 * CapabilitiesFactory. complete sets every required field except Capabilities, so tests either add
 * capabilities or expect the missing-Capabilities error. An unsigned license reports "unsigned" as
 * its signature and today's date as its date of issue.
 */
package org.quarorio.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;
import org.quarorio.license.util.CapabilitiesFactory;
import org.quarorio.license.util.MemorySizeParser;

public class LicenseBuilderTest {

  private static LicenseBuilder complete() {
    return new LicenseBuilder().setProduct("Ehcache").setEdition("EX").setLicenseType("Commercial").setLicenseNumber("42")
        .setLicensee("Someone").setEmail("someone@example.org");
  }

  @Test
  public void unsignedLicenseReturnsWhatWasSet() {
    // The spaces around the comma are trimmed from the set entries, but toString keeps the
    // capabilities string as it was given.
    License license = complete().setCapabilities("ehcache offheap ,wan replication").setEhcacheMaxOffheap("2g")
        .setExpirationDate("2100-01-31").setMaxClientCount(5).addProperty("Zone", "north").createUnsignedLicense();

    assertEquals("Ehcache", license.product());
    assertEquals("EX", license.edition());
    assertEquals("42", license.number());
    assertEquals(new TreeSet<String>(Arrays.asList("ehcache offheap", "wan replication")), license.capabilities());
    assertTrue(license.isCapabilityEnabled("wan replication"));
    assertEquals("2g", license.maxEhcacheOffheap());
    assertEquals(5, license.maxClientCount());
    assertEquals("unsigned", license.signature());
    assertFalse(license.isExpired());
    // The date of issue is filled in when the license is made, in the format of LicenseConstants.
    assertEquals(LicenseConstants.dateFormatter().format(new Date()), license.getProperty("Date of Issue"));

    String nl = System.getProperty("line.separator");
    String issued = license.getProperty("Date of Issue");
    // toString writes the fixed fields in a set order, each as "Name: value" plus the line
    // separator, then added properties such as Zone.
    assertEquals("Date of Issue: " + issued + nl + "Expiration Date: 2100-01-31" + nl + "License Type: Commercial" + nl
                 + "License Number: 42" + nl + "Licensee: Someone" + nl + "Email: someone@example.org" + nl + "Product: Ehcache" + nl
                 + "Edition: EX" + nl + "Capabilities: ehcache offheap ,wan replication" + nl + "Max Client Count: 5" + nl
                 + "ehcache.maxOffHeap: 2g" + nl + "Zone: north" + nl, license.toString());
  }

  @Test
  public void malformedSizeOrDateIsRefused() {
    try {
      // A size that cannot be parsed fails with IllegalArgumentException, while a bad date fails
      // with LicenseException.
      complete().setEhcacheMaxOffheap("lots");
      fail();
    } catch (IllegalArgumentException expected) {
      // refused
    }
    try {
      complete().setExpirationDate("31/01/2100");
      fail();
    } catch (LicenseException expected) {
      assertEquals("Date format should be: YYYY-MM-DD", expected.getMessage());
    }
  }

  @Test
  public void requiredFieldsAreEnforced() {
    try {
      // License Type and other fields are missing too, yet the check reports Edition.
      new LicenseBuilder().setProduct("Ehcache").setCapabilities("ehcache offheap").createUnsignedLicense();
      fail();
    } catch (LicenseException e) {
      assertEquals("License key invalid. Required field 'Edition' is missing", e.getMessage());
    }
    try {
      complete().createUnsignedLicense();
      fail();
    } catch (LicenseException e) {
      assertEquals("License key invalid. Required field 'Capabilities' is missing", e.getMessage());
    }
  }

  @Test
  public void expiryFollowsTheExpirationDate() {
    Properties props = new Properties();
    props.setProperty("Capabilities", "ehcache offheap");
    // The license reads the given Properties as they change: setting Expiration Date afterwards
    // changes isExpired.
    License license = new EnterpriseLicense(props);
    assertNull(license.expirationDate());
    assertFalse(license.isExpired());

    props.setProperty("Expiration Date", "2001-02-03");
    assertTrue(license.isExpired());

    // A malformed date fails only when isExpired parses it, and the message quotes the value.
    props.setProperty("Expiration Date", "soon");
    try {
      license.isExpired();
      fail();
    } catch (LicenseException e) {
      assertEquals("Date format should be: YYYY-MM-DD. Date value was soon", e.getMessage());
    }
  }

  @Test
  public void signedLicenseIsRefusedBecauseNoKeyVerifiesIt() throws Exception {
    // The license is signed with a freshly generated RSA private key whose public half the
    // verification never sees, so createLicense refuses it.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    byte[] privateKey = generator.generateKeyPair().getPrivate().getEncoded();
    try {
      complete().setCapabilities("ehcache offheap").setPrivateKeyInputStream(new ByteArrayInputStream(privateKey)).createLicense();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("signature cannot be verified"));
    }
  }

  @Test
  public void sizesParseWithTheirUnits() {
    // Units ignore case: 512m is 512 << 20 = 536870912 bytes and 4G is 4 << 30, while a bare
    // number is bytes; an empty string, a unit alone, a negative size and an unknown unit are all
    // refused.
    assertEquals(512L << 20, MemorySizeParser.parse("512m"));
    assertEquals(4L << 30, MemorySizeParser.parse("4G"));
    assertEquals(100, MemorySizeParser.parse("100"));
    for (String bad : new String[] { "", "m", "-1g", "1x" }) {
      try {
        MemorySizeParser.parse(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
  }

  @Test
  public void capabilitiesFollowProductAndEdition() {
    assertArrayEquals(LicenseConstants.CAPABILITIES_EHCACHE_FX, CapabilitiesFactory.getCapabilitiesFor("Ehcache", "FX"));
    // Edition names match case-sensitively: "fx" yields an empty array.
    assertEquals(0, CapabilitiesFactory.getCapabilitiesFor("Ehcache", "fx").length);
  }
}
