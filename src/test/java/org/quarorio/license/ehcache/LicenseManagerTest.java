/*
 * Checks LicenseManager's static checks and off-heap accounting when no license is present.
 * Off-heap verification, the license assertion and WAN replication when enabled are refused, while
 * a configuration without WAN replication passes. Committed off-heap usage is kept per manager and
 * cache name, a new commit replacing the old one for the same pair, and is summed over managers.
 */
package org.quarorio.license.ehcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.junit.Test;
import org.quarorio.license.LicenseException;

public class LicenseManagerTest {

  @Test
  public void withoutLicenseOffHeapAndWanReplicationAreRefused() {
    CacheManager manager = new CacheManager(new Configuration().name("refused"));
    try {
      LicenseManager.verifyOffHeapUsage(manager, "cache", 1024);
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("license key is required"));
    }
    try {
      LicenseManager.assertLicenseValid();
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("license key is required"));
    }
    LicenseManager.verifyWanReplication(new TerracottaClientConfiguration());
    try {
      LicenseManager.verifyWanReplication(new TerracottaClientConfiguration().wanReplication(true));
      fail();
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("license key is required"));
    }
    // The refused checks leave no listener registered on the manager.
    assertEquals(0, manager.getCacheManagerEventListenerRegistry().getRegisteredListeners().size());
  }

  @Test
  public void committedUsageIsReplacedPerCacheAndSummedOverManagers() {
    CacheManager one = new CacheManager(new Configuration().name("one"));
    CacheManager two = new CacheManager(new Configuration().name("two"));
    // Usage totals are shared statically, so a baseline is taken and only the change is checked.
    long before = LicenseManager.getCurrentOffHeapUsage();

    LicenseManager.commitOffHeapUsage(one, "a", 100);
    LicenseManager.commitOffHeapUsage(one, "a", 30);
    LicenseManager.commitOffHeapUsage(one, null, 7);
    LicenseManager.commitOffHeapUsage(two, "a", 5);
    // One/"a" ends at 30, replacing 100; one/null adds 7 and two/"a" adds 5, giving 30 + 7 + 5 =
    // 42.
    assertEquals(before + 42, LicenseManager.getCurrentOffHeapUsage());

    try {
      LicenseManager.commitOffHeapUsage(two, "b", -1);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("delta must be positive: -1", e.getMessage());
    }
    // A refused negative delta leaves the total unchanged.
    assertEquals(before + 42, LicenseManager.getCurrentOffHeapUsage());
  }
}
