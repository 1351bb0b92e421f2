package net.sf.ehcache.store.offheap.tiering;

import java.util.HashMap;
import java.util.Map;

import javax.management.NotCompliantMBeanException;

import net.sf.ehcache.Status;
import net.sf.ehcache.search.impl.SearchManager;
import net.sf.ehcache.store.FrontEndCacheTier;
import net.sf.ehcache.store.TierableStore;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.util.CompoundingBean;

/**
 * Store that can guarantee that no mappings are ever dropped.
 * <p>
 * This store assumes a backing storage that always retains mappings (they have to
 * be manually removed or replaced i.e. if another value is mapped underneath the
 * same key) and a storage that may decide internally to not retain a mapping.
 */
public class DiskBackedOffHeapStore extends FrontEndCacheTier<TierableStore, OffHeapDiskStore> {

  /**
   * The two trailing false flags turn off copy-on-write and copy-on-read, and no copy strategy is
   * passed, so elements reach both tiers as given.
   */
  public DiskBackedOffHeapStore(TierableStore cache, OffHeapDiskStore authority, SearchManager searchManager) {
    super(cache, authority, null, searchManager, false, false);
  }

  @Override
  public Status getStatus() {
    // Status is reported from the off-heap tier alone; the disk authority's status is not
    // consulted.
    return cache.getStatus();
  }

  @Override
  public Object getMBean() {
    Map<String, Object> beans = new HashMap<String, Object>();
    Object cacheBean = this.cache.getMBean();
    if (cacheBean != null) {
      beans.put("off-heap", cacheBean);
    }
    Object diskBean = this.authority.getMBean();
    if (diskBean != null) {
      beans.put("on-disk", diskBean);
    }
    try {
      return new CompoundingBean(beans);
    } catch (NotCompliantMBeanException ex) {
      return null;
    }
  }
}
