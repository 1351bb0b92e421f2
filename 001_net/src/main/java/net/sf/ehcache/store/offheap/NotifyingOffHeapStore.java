/*
 * Extends the off-heap store so that an expiry sweep also tells the cache's registered event
 * listeners about each element it removes. The listeners are fetched once in the constructor and
 * reused for every sweep.
 */
package net.sf.ehcache.store.offheap;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;

public class NotifyingOffHeapStore extends OffHeapStore {
  private final RegisteredEventListeners cacheEventNotificationService;

  public NotifyingOffHeapStore(BackingMapFactory factory, Ehcache cache, OffHeapPool pool, SearchManager searchManager) {
    super(factory, cache, pool, searchManager);
    this.cacheEventNotificationService = cache.getCacheEventNotificationService();
  }

  /**
   * Removes every expired element and notifies the listeners of each expiry.
   */
  @Override
  public void expireElements() {
    for (Object key : keySet()) {
      // expireElement returns the element only when this call removed it, so a live, missing or
      // concurrently changed element gives null and raises no event.
      Element expiredElement = expireElement(key);
      if (expiredElement != null) {
        cacheEventNotificationService.notifyElementExpiry(expiredElement, false);
      }
    }
  }

}
