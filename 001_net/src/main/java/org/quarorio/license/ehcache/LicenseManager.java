/*
 * Gates Terracotta enterprise features on a license that is resolved once per JVM, and tracks
 * off-heap reservations for each cache against the license's ehcache.maxOffHeap limit. Callers run
 * verifyOffHeapUsage before reserving off-heap space and commitOffHeapUsage afterwards.
 * Verification also registers a Listener on the cache manager, which drops a cache's figure when
 * the cache is removed and all of the manager's figures when the manager is disposed. The shared
 * offHeapUsage map is only read or written while holding its own monitor. The first manager to get
 * a listener starts the expiry-log timer, and disposing the last one stops it.
 */
package org.quarorio.license.ehcache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.event.CacheManagerEventListener;
import net.sf.ehcache.event.CacheManagerEventListenerRegistry;
import net.sf.ehcache.util.WeakIdentityConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.ehcachedx.util.Vm;
import org.quarorio.license.AbstractLicenseResolverFactory;
import org.quarorio.license.EnterpriseLicenseResolverFactory;
import org.quarorio.license.License;
import org.quarorio.license.LicenseException;
import org.quarorio.license.util.MemorySizeParser;

public class LicenseManager {

  /**
   * One hour in milliseconds (1000 * 60 * 60 = 3,600,000): how often the expiry error is logged
   * again once the license has expired.
   */
  private static final long                                               LOG_EXPIRED_LICENSE_PERIOD   = 1000 * 60 * 60;

  private static final Logger                                             LOGGER                       = LoggerFactory.getLogger(LicenseManager.class);
  /**
   * Direct memory the JVM may have beyond the licensed off-heap limit before verifyOffHeapUsage
   * refuses.
   */
  private static final long                                               ALLOWED_EXTRA_DIRECT_MEM     = MemorySizeParser.parse("4g");
  /**
   * Added to tracked usage plus the requested delta only to decide whether to warn that direct
   * memory looks too small.
   */
  private static final long                                               DIRECT_MEM_OVERHEAD          = MemorySizeParser.parse("256m");

  /**
   * Set once init has run, even when no license was found, so a missing license is not searched
   * for again.
   */
  private volatile static boolean                                         initialized;
  /**
   * Only replaced or cancelled inside methods synchronized on the class.
   */
  private static Timer                                                    expiredTimer;
  /**
   * Number of cache managers that have a Listener registered; its step from 0 to 1 starts the
   * expiry timer and its return to 0 stops it.
   */
  private static final AtomicInteger                                      enterpriseManagerCount       = new AtomicInteger(0);

  // state for overall offHeap usage
  //
  // outer key is a cacheManager
  // inner map : name of cacheInCacheManager -> usage
  private static final WeakIdentityConcurrentMap<CacheManager, Map<String, Long>> offHeapUsage = new WeakIdentityConcurrentMap<CacheManager, Map<String, Long>>();
  /**
   * Null when no license could be resolved; assertLicenseValid turns that into an exception.
   */
  private static License                                                  license;

  /**
   * initialized is set before the expiry check, so an expired license throws only on this first
   * call; later getLicense calls return it, and assertLicenseValid then rejects it by date.
   */
  private synchronized static void init() {
    AbstractLicenseResolverFactory factory = new EnterpriseLicenseResolverFactory();
    license = factory.resolveLicense();
    initialized = true;
    if (license != null) {
      LOGGER.info("Terracotta license loaded from " + factory.getLicenseLocation() + "\n" + license.toString());

      if (license.isExpired()) { throw new LicenseException("Your Terracotta license has expired " + license.expirationDate()); }
    }
  }

  synchronized public static License getLicense() {
    if (!initialized) {
      init();
    }

    return license;
  }

  /**
   * Schedules nothing when the date is null or already past. Any earlier timer is cancelled first
   * so only one runs, and the delay is clamped to 100 ms in case the clock passes the expiry
   * between the check and the subtraction.
   */
  private synchronized static void scheduleExpiredTimerIfNeeded(Date expirationDate) {

    if (expirationDate != null && new Date().before(expirationDate)) {
      killTimer();

      expiredTimer = new Timer("Licensed expired timer", true);
      long delayTime = expirationDate.getTime() - System.currentTimeMillis();
      delayTime = delayTime < 0 ? 100 : delayTime;

      expiredTimer.scheduleAtFixedRate(getExpiredTimerTask(), delayTime, LOG_EXPIRED_LICENSE_PERIOD);
    }
  }

  /**
   * Looks the license up again on each run instead of capturing the date, and only logs; it stops
   * nothing.
   */
  private static TimerTask getExpiredTimerTask() {
    return new TimerTask() {
      public void run() {
        LOGGER.error("Your Terracotta license has expired {}", getLicense().expirationDate());

      }
    };
  }

  /**
   * Checks presence and expiry first, so the capability lookup never runs on a null license.
   */
  private static void verifyCapability(String capability) {
    assertLicenseValid();
    if (!getLicense().isCapabilityEnabled(capability)) { throw new LicenseException("Your license key doesn't allow usage of '" + capability + "' capability"); }
  }

  /**
   * A cluster client configuration that asks for WAN replication needs that capability.
   */
  public static void verifyWanReplication(TerracottaClientConfiguration terracottaConfig) {
    if (terracottaConfig.isWanReplication()) {
      verifyCapability("wan replication");
    }
  }

  /**
   * Verify the addition is well within limits and will be properly tracked
   * 
   * NOTE: this is a pessimistic verification, if your code is under usage or being over estimated for example,
   * it will still throw an exception
   * 
   * @param cacheManager currently verifying
   * @param cacheName currently verifying
   * @param offHeapSizeDelta proposed delta
   */
  public static void verifyOffHeapUsage(CacheManager cacheManager, String cacheName, long offHeapSizeDelta) {

    verifyCapability("ehcache offheap");

    String licenseLimitString = getLicense().getRequiredProperty("ehcache.maxOffHeap");
    // The raw string, used in messages, and the parsed byte limit both come from the same required
    // license property.
    long licenseLimitBytes = getEhcacheOffHeapTotalSizeLimit();

    long totalRequiredDirectMem;
    synchronized (offHeapUsage) {

      // Leaves out this cache's own committed figure, so the delta acts as the cache's new total:
      // with a 1000m limit, other caches at 600m and this cache previously at 300m, a delta of
      // 500m gives 600m + 500m = 1100m, which exceeds 1000m and throws.
      long current = getCurrentOffHeapUsage(cacheManager, cacheName);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("current offHeap usage is " + current + ". License limit is " + licenseLimitBytes + ". Verifying addition of " + offHeapSizeDelta);
      }

      if (current + offHeapSizeDelta > licenseLimitBytes) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(offHeapUsage.toString());
        }

        throw new LicenseException("Attempt to exceed offHeap license limit of " + licenseLimitString + " by addition of " + offHeapSizeDelta + " bytes for cache [" + cacheName
                                   + "] in cacheManager [" + cacheManager.getName() + "]");
      }

      // check to see if it's going to exceed the JVM direct memory by some reasonable amount
      totalRequiredDirectMem = current + offHeapSizeDelta + DIRECT_MEM_OVERHEAD;
    }

      // From here on only local values are used, so the lock has already been released.
      long maxHeapFromVMInBytes = Vm.maxDirectMemory();
      // unable to figure out what the direct memory size is
      if (maxHeapFromVMInBytes == Long.MAX_VALUE) {
        throw new LicenseException("No direct memory size was set at JVM level. Please set it with -XX:MaxDirectMemorySize");
      }

      // Only warns: with 600m tracked and a 500m delta, the required figure is 600m + 500m + 256m
      // = 1356m, and any smaller direct memory value logs this warning without stopping the cache.
      if (maxHeapFromVMInBytes < totalRequiredDirectMem) {
        LOGGER.warn("Your ehcache offheap cache configuration (plus an additional " + DIRECT_MEM_OVERHEAD
                    + " overhead) is "
                    + totalRequiredDirectMem
                    + " bytes. This exceeds the JVM -XX:DirectMemorySize ("
                    + maxHeapFromVMInBytes
                    + "). Your application may experience OutOfMemoryErrors.");
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("max offheap from VM: " + maxHeapFromVMInBytes);
        LOGGER.debug("max offheap allowed: " + licenseLimitBytes);
      }

      // Refuses when the direct memory figure is above the license limit plus 4g: a 2g license
      // accepts up to 6g and rejects 7g.
      boolean offheapAllowed = (maxHeapFromVMInBytes <= (licenseLimitBytes + ALLOWED_EXTRA_DIRECT_MEM));
      if (!offheapAllowed) { throw new LicenseException("Your license only allows up to " + licenseLimitString + " (+ extra " + ALLOWED_EXTRA_DIRECT_MEM
                                                        + " for other use) in offheap size. Your JVM is configured with " + maxHeapFromVMInBytes + " bytes of direct memory."); }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("data model: " + Vm.dataModel() + "-bit");
      }
      // A 32-bit data model only produces a warning and never fails the check.
      if (Vm.dataModel() < 64) {
        LOGGER.warn("Your JVM seems to be running with a 32-bit data model. If you get OutOfMemoryError it could be that it is running"
                    + " out of process space. Please see the documentation for further information on configuring OffHeapStore with 32-bit JVMs.");
    }

    // Reached only when every check passed; nothing is recorded here, since usage is stored only
    // by commitOffHeapUsage.
    afterVerified(cacheManager);
  }

  /**
   * Runs when a cache is removed; a manager with no map is left alone, and an emptied map stays in
   * place.
   */
  private static void removeCacheOffHeapUsage(CacheManager cacheManager, String cacheName) {
    synchronized (offHeapUsage) {
      Map<String, Long> map = offHeapUsage.get(cacheManager);
      if (map != null) {
        map.remove(cacheName);
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("clearing offHeap usage for " + cacheManager.getName() + ", " + cacheName + ". Usage is now " + getCurrentOffHeapUsage());
      }
    }
  }

  /**
   * Stores usage as the cache's whole figure, replacing any earlier value instead of adding to it,
   * so committing 300 and then 500 leaves 500. Zero is accepted and negative values throw before
   * anything is stored. Limits are not checked here, only in verifyOffHeapUsage.
   */
  public static void commitOffHeapUsage(CacheManager cacheManager, String cacheName, long usage) {
    if (usage < 0) {
      throw new IllegalArgumentException("delta must be positive: " + usage);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("committing " + usage + " additional offHeap bytes for " + cacheManager.getName() + ", " + cacheName);
    }

    synchronized (offHeapUsage) {
      Map<String, Long> map = offHeapUsage.get(cacheManager);
      if (map == null) {
        map = new HashMap<String, Long>();
        offHeapUsage.put(cacheManager, map);
      }

      map.put(cacheName, usage);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("after commit usage is " + getCurrentOffHeapUsage());
      }
    }
  }

  /**
   * Drops all of a manager's figures at once; called from Listener.dispose.
   */
  private static void clearOffHeapUsage(CacheManager cacheManager) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("clearing offHeap usage for " + cacheManager.getName());
    }

    synchronized (offHeapUsage) {
      offHeapUsage.remove(cacheManager);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("after clearing for " + cacheManager.getName() + ", usage is " + getCurrentOffHeapUsage());
      }
    }
  }

  /**
   * Retrieve the current offHeap usage data
   */
  public static long getCurrentOffHeapUsage() {
    return getCurrentOffHeapUsage(null, null);
  }

  /**
   * Retrieve the current offHeap usage data, excluding information for the provided cache
   *
   * @param excludeCacheMgr if not null, then data for this cacheManager will be excluded
   * @param excludeCacheName if previous not null, then this is cacheName to be excluded
   */
  private static long getCurrentOffHeapUsage(CacheManager excludeCacheMgr, String excludeCacheName) {
    // Sums every committed figure and skips at most one entry: the one whose manager is the same
    // object (==) as excludeCacheMgr and whose name matches excludeCacheName. Returns 0 when
    // nothing is tracked.
    synchronized (offHeapUsage) {
      long total = 0;
      for (CacheManager cm : offHeapUsage.keySet()) {
        for (Map.Entry<String, Long> entry : offHeapUsage.get(cm).entrySet()) {
          if (cm == excludeCacheMgr && eq(entry.getKey(), excludeCacheName)) {
            // skip this one
            continue;
          }
          total += entry.getValue();
        }
      }

      return total;
    }
  }

  /**
   * Null-safe string equality, where two nulls count as equal.
   */
  private static boolean eq(String s1, String s2) {
    return (s1 == null ? null == s2 : s1.equals(s2));
  }

  /**
   * Register listeners and perform any post-verification operations
   */
  synchronized private static void afterVerified(CacheManager cacheManager) {
    CacheManagerEventListenerRegistry registry = cacheManager.getCacheManagerEventListenerRegistry();
    Listener listener = new Listener(cacheManager);
    if (!registry.getRegisteredListeners().contains(listener)) {
      registry.registerListener(listener);
      if (enterpriseManagerCount.getAndIncrement() == 0) {
        scheduleExpiredTimerIfNeeded(getLicense().expirationDate());
      }
    }
  }

  /**
   * Throws when no license was resolved or when its expiry date is already past; a license with no
   * expiry date passes.
   */
  public static void assertLicenseValid() {

    if (getLicense() == null) { throw new LicenseException("Terracotta license key is required for Enterprise capabilities."
                                                           + " Please place terracotta-license.key in Terracotta installed directory"
                                                           + " or in resource path. You could also specify it through system property"
                                                           + " -Dcom.tc.productkey.path=/path/to/key"); }

    Date expirationDate = getLicense().expirationDate();
    if (expirationDate != null && expirationDate.before(new Date())) { throw new LicenseException("Your Terracotta license has expired on " + expirationDate); }
  }

  /**
   * Synchronized on the class like the scheduler, so cancelling and replacing the timer cannot
   * interleave.
   */
  synchronized private static void killTimer() {
    if (expiredTimer != null) {
      expiredTimer.cancel();
      expiredTimer = null;
    }
  }

  /**
   * Get the total offHeap size that is allowed by the terracotta license. Sizes are specified such as 1g, 512m, etc
   * 
   * @return max total number of offHeap bytes allowed
   */
  public static long getEhcacheOffHeapTotalSizeLimit() {
    // Parses the limit again on each call; within verifyOffHeapUsage this runs after
    // verifyCapability has confirmed that a license is present.
    String maxHeapSizeFromLicense = getLicense().getRequiredProperty("ehcache.maxOffHeap");
    return MemorySizeParser.parse(maxHeapSizeFromLicense);
  }

  /**
   * Clean up offHeap usage tracking when a cache is removed or the cache manager is disposed
   */
  private static class Listener implements CacheManagerEventListener {

    /**
     * Compared by reference in equals and hashed with identityHashCode, so each listener stands
     * for exactly one manager object.
     */
    private final CacheManager manager;

    Listener(CacheManager manager) {
      this.manager = manager;
    }

    public void init() throws CacheException {
    }

    public Status getStatus() {
      return null;
    }

    /**
     * Decrements the shared count once per registered listener, matching the single increment in
     * afterVerified, then forgets the manager's figures.
     */
    public void dispose() throws CacheException {
      if (enterpriseManagerCount.decrementAndGet() == 0) {
        killTimer();
      }

      clearOffHeapUsage(manager);
    }

    public void notifyCacheAdded(String cacheName) {
      // do nothing for now since offHeap data is not tracked until used
    }

    public void notifyCacheRemoved(String cacheName) {
      // Removing the figure frees that amount for later verifications of other caches.
      removeCacheOffHeapUsage(manager, cacheName);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Listener) {
        // Reference comparison, consistent with the identity hash below, so the contains check in
        // afterVerified finds an existing listener for the same manager object.
        return ((Listener) obj).manager == manager;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(manager);
    }
  } // end of listener class

}
