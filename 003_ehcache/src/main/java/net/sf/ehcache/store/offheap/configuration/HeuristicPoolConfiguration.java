package net.sf.ehcache.store.offheap.configuration;

/**
 * The configuration of a cache manager's shared off-heap pool: the whole free budget is allocated, and each cache's
 * map is sized for an even share of it.
 */
public class HeuristicPoolConfiguration extends HeuristicConfiguration {

  /**
   * @param cacheManagerName the manager the pool is for
   * @param freeBytes the manager's off-heap budget left over by the caches with their own size
   * @param sharingCacheCount the number of caches drawing from the pool
   */
  public HeuristicPoolConfiguration(String cacheManagerName, long freeBytes, int sharingCacheCount) {
    // max(1, ...) avoids dividing by zero when no cache shares the pool. For example, 1 GB over 4
    // caches sizes each map for 256 MB.
    super(freeBytes, freeBytes / Math.max(1, sharingCacheCount));
  }
}
