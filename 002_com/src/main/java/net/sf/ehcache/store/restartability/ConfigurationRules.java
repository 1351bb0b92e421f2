/*
 * Decides whether a cache configuration may take over data recorded under an earlier configuration
 * of the same name, which the caller parses from stored metadata. validateConfig runs four checks
 * in a fixed order: persistence strategy, storage tier, writer settings and transactional mode.
 * The first mismatch ends the call with an exception, and a normal return means the pair is
 * compatible. The class holds no state and cannot be instantiated.
 */
package net.sf.ehcache.store.restartability;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.InvalidConfigurationException;
import net.sf.ehcache.config.PersistenceConfiguration;

/**
 * Validates recovery configuration compatibility rules for restartable caches. 
 */
public final class ConfigurationRules {

  private ConfigurationRules() {
  }

  /**
   * Takes the stored configuration first and the new one second, and every message names the cache
   * from the new one. Because of the call order, a persistence mismatch is reported before any
   * tier, writer or transaction mismatch.
   */
  public static void validateConfig(CacheConfiguration existing, CacheConfiguration config) {
    validatePersistenceConfiguration(existing, config);
    validateTierConfiguration(existing, config);
    validateWriteBehindConfiguration(existing, config);
    validateTransactionsConfiguration(existing, config);
  }

  private static void validatePersistenceConfiguration(CacheConfiguration existing, CacheConfiguration config) {
    // A stored configuration that is not restartable breaks an internal invariant, so it is raised
    // as an AssertionError rather than as a configuration error.
    if (!PersistenceConfiguration.Strategy.LOCALRESTARTABLE.equals(existing.getPersistenceConfiguration().getStrategy())) {
      throw new AssertionError("Non-restartable cache in metadata cache set!");
    }

    // A new configuration with no persistence section counts as non-restartable and falls through
    // to the exception below.
    if (config.getPersistenceConfiguration() != null
        && PersistenceConfiguration.Strategy.LOCALRESTARTABLE.equals(config.getPersistenceConfiguration().getStrategy())) {
      return;
    }

    throw new InvalidConfigurationException("Cannot recover previously created restartable cache '" + config.getName()
                                            + "' to a non-restartable cache.");
  }

  private static void validateTierConfiguration(CacheConfiguration existing, CacheConfiguration config) {
    // The allowed tiers depend on the stored tier, and disk is tested before offheap. A stored
    // disk cache must still overflow to disk, whatever its offheap flag. A stored offheap cache
    // must stay offheap and must not gain disk. A stored heap cache may gain neither. For example,
    // a stored offheap cache whose new config sets disk fails at the first inner test.
    if (existing.isOverflowToDisk()) {
      if (!config.isOverflowToDisk()) {
        throw new InvalidConfigurationException("Cannot recover previously created disk cache '" + config.getName()
                                                + "' to a non-disk cache.");
      }
    } else if (existing.isOverflowToOffHeap()) {
      if (config.isOverflowToDisk()) {
        throw new InvalidConfigurationException("Cannot recover previously created offheap cache '" + config.getName()
                                                + "' to a disk cache.");
      } else if (!config.isOverflowToOffHeap()) {
        throw new InvalidConfigurationException("Cannot recover previously created offheap cache '" + config.getName()
                                                + "' to a heap cache.");
      }
    } else {
      if (config.isOverflowToDisk()) { throw new InvalidConfigurationException("Cannot recover previously created heap cache '"
                                                                               + config.getName() + "' to a disk cache."); }
      if (config.isOverflowToOffHeap()) { throw new InvalidConfigurationException("Cannot recover previously created heap cache '"
                                                                                  + config.getName() + "' to an offheap cache."); }
    }
  }

  private static void validateWriteBehindConfiguration(CacheConfiguration existing, CacheConfiguration config) {
    CacheWriterConfiguration existingWriter = existing.getCacheWriterConfiguration();
    CacheWriterConfiguration configWriter = config.getCacheWriterConfiguration();

    // Any change of write mode is refused, in either direction.
    if (!existingWriter.getWriteMode().equals(configWriter.getWriteMode())) {
      throw new InvalidConfigurationException("Cannot recover previously created cache '" + config.getName()
                                              + "' with write mode " + existingWriter.getWriteMode()
                                              + " to a cache with write mode " + configWriter.getWriteMode());
    }

    // Concurrency is compared only when both sides are write-behind. For any other shared mode,
    // the two concurrency settings may differ.
    if (CacheWriterConfiguration.WriteMode.WRITE_BEHIND.equals(existingWriter.getWriteMode())) {
      if (existingWriter.getWriteBehindConcurrency() != configWriter.getWriteBehindConcurrency()) {
        throw new InvalidConfigurationException("Cannot recover previously created cache '" + config.getName()
                                                + "' with write behind concurrency "
                                                + existingWriter.getWriteBehindConcurrency()
                                                + " to a cache with write behind concurrency "
                                                + configWriter.getWriteBehindConcurrency());
      }
    }
  }

  private static void validateTransactionsConfiguration(CacheConfiguration existing, CacheConfiguration config) {
    // The transactional mode must match exactly, so no mode can be swapped for another on
    // recovery.
    if (!existing.getTransactionalMode().equals(config.getTransactionalMode())) {
      throw new InvalidConfigurationException("Cannot recover previously created cache '" + config.getName()
          + "' with transactional mode " + existing.getTransactionalMode()
          + " to a cache with transactional mode " + config.getTransactionalMode());
    }
  }

}
