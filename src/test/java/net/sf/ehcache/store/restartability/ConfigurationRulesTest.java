/*
 * Checks that validateConfig accepts a restartable cache's new configuration only when it matches
 * the recorded one, which is passed first. Matching write-behind setups pass. A mismatch in tier,
 * disk use, write mode, write-behind concurrency or transactional mode throws
 * InvalidConfigurationException with its own message, which is compared exactly.
 */
package net.sf.ehcache.store.restartability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;

import org.junit.Test;

public class ConfigurationRulesTest {

  private static CacheConfiguration restartable() {
    // With no cache writer configured, the refusal messages below report this as write mode
    // WRITE_THROUGH and transactional mode OFF.
    return new CacheConfiguration().name("c").persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALRESTARTABLE));
  }

  private static CacheConfiguration writeBehind(int concurrency) {
    return restartable().cacheWriter(new CacheWriterConfiguration().writeMode(CacheWriterConfiguration.WriteMode.WRITE_BEHIND)
        .writeBehindConcurrency(concurrency));
  }

  /**
   * Passes only if validation throws and the message equals the expected text character for
   * character.
   */
  private static void assertRefused(CacheConfiguration existing, CacheConfiguration config, String message) {
    try {
      ConfigurationRules.validateConfig(existing, config);
      fail();
    } catch (InvalidConfigurationException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void tiersWriterAndTransactionsMustMatchTheRecordedCache() {
    ConfigurationRules.validateConfig(writeBehind(2), writeBehind(2));
    assertRefused(restartable(), restartable().overflowToOffHeap(true), "Cannot recover previously created heap cache 'c' to an offheap cache.");
    assertRefused(restartable().overflowToOffHeap(true), restartable(), "Cannot recover previously created offheap cache 'c' to a heap cache.");
    // Both configurations use off-heap, but only the recorded one also used disk, so the disk rule
    // refuses it.
    assertRefused(restartable().overflowToOffHeap(true).overflowToDisk(true), restartable().overflowToOffHeap(true),
        "Cannot recover previously created disk cache 'c' to a non-disk cache.");
    assertRefused(restartable(), writeBehind(1), "Cannot recover previously created cache 'c' with write mode WRITE_THROUGH to a cache with write mode WRITE_BEHIND");
    // The write mode matches, but concurrency 1 against 2 is still refused.
    assertRefused(writeBehind(1), writeBehind(2),
        "Cannot recover previously created cache 'c' with write behind concurrency 1 to a cache with write behind concurrency 2");
    assertRefused(restartable(), restartable().transactionalMode(CacheConfiguration.TransactionalMode.LOCAL),
        "Cannot recover previously created cache 'c' with transactional mode OFF to a cache with transactional mode LOCAL");
  }
}
