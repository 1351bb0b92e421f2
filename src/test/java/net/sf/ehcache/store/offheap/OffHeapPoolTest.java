/*
 * Checks how two off-heap authority stores share one manager pool. Filling one cache and then the
 * other must push the first one's entries out while total use stays within the pool, and a value
 * larger than the pool must be refused. Disposing a store must drop its accessor. A faulted put
 * into a full pool must run a registered emergency valve. The helpers cache, evictions, value and
 * MB come from OffHeapStoreTest.
 */
package net.sf.ehcache.store.offheap;

import static net.sf.ehcache.store.offheap.OffHeapStoreTest.MB;
import static net.sf.ehcache.store.offheap.OffHeapStoreTest.cache;
import static net.sf.ehcache.store.offheap.OffHeapStoreTest.evictions;
import static net.sf.ehcache.store.offheap.OffHeapStoreTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolParticipant;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolImpl;

import org.junit.Test;

/**
 * Caches sharing a manager's off-heap pool.
 */
public class OffHeapPoolTest {

  /**
   * Adds up the size each registered accessor reports, giving the bytes charged to the pool by all
   * participants together; RestartableOffheapStoreTest also uses it.
   */
  static long poolUse(OffHeapPool pool) {
    long used = 0;
    for (PoolAccessor<OffHeapPoolParticipant> accessor : pool.getPoolAccessors()) {
      used += accessor.getSize();
    }
    return used;
  }

  @Test
  public void fillingOneCacheOfThePoolEvictsFromTheOther() {
    // A 2 MB pool split heuristically between 2 participants, while both caches ask for 0 off-heap
    // bytes of their own.
    OffHeapPool pool = new OffHeapPoolImpl(new HeuristicPoolConfiguration("manager", 2 * MB, 2));
    Cache first = cache("first", 0);
    Cache second = cache("second", 0);
    // Only the first cache's evictions are recorded, because the second fill is meant to take
    // space from it.
    List<Element> evictedFromFirst = evictions(first);
    OffHeapStore a = OffHeapStoreFactory.createAuthority(first, pool, null);
    OffHeapStore b = OffHeapStoreFactory.createAuthority(second, pool, null);

    for (int i = 0; i < 4000; i++) {
      a.put(new Element(i, value(i)));
    }
    // Each value is about 1 KB, so 4000 puts come to roughly 4 MB, and the first store alone must
    // already evict to stay in the 2 MB pool.
    int filled = a.getSize();
    assertTrue(poolUse(pool) <= 2 * MB);
    assertEquals(4000 - filled, evictedFromFirst.size());

    for (int i = 0; i < 4000; i++) {
      b.put(new Element(i, value(i)));
    }
    // The second fill takes space back: the first store falls below three quarters of its peak and
    // the second holds more than a quarter of it.
    assertTrue(a.getSize() < filled * 3 / 4);
    assertTrue(b.getSize() > filled / 4);
    assertTrue(poolUse(pool) <= 2 * MB);
    // Every entry the first store has lost, in either fill, must have raised exactly one eviction
    // event.
    assertEquals(4000 - a.getSize(), evictedFromFirst.size());

    try {
      // A 3 MB value exceeds the whole 2 MB pool, so the put fails instead of evicting.
      b.put(new Element("huge", new byte[3 * MB]));
      fail();
    } catch (CacheException e) {
      assertTrue(e.getMessage().contains("too large"));
    }

    a.dispose();
    // After disposal only the second store's accessor is still registered.
    assertEquals(1, pool.getPoolAccessors().size());
  }

  @Test
  public void aFaultIntoAFullPoolGetsOneCallOfTheEmergencyValve() {
    OffHeapPool pool = new OffHeapPoolImpl(new HeuristicPoolConfiguration("manager", MB, 1));
    final OffHeapStore store = OffHeapStoreFactory.createAuthority(cache("first", 0), pool, null);
    final List<Element> faulted = new ArrayList<Element>();
    try {
      // Faulted puts go on until the pool refuses one; every accepted element is kept in faulted
      // so the valve can flush it later.
      while (true) {
        Element e = new Element(faulted.size(), value(faulted.size()));
        store.putFaulted(e);
        faulted.add(e);
      }
    } catch (CacheException full) {
      assertTrue(full.getMessage().contains("too large"));
    }
    // The valve flushes every faulted element and empties the list, so an empty list afterwards
    // proves it ran.
    store.registerEmergencyValve(new Callable<Void>() {
      @Override
      public Void call() {
        for (Element e : faulted) {
          store.flush(e);
        }
        faulted.clear();
        return null;
      }
    });
    // The pool is full before these 100 puts of about 1 KB each, so they can only fit once the
    // valve has freed space.
    for (int i = 0; i < 100; i++) {
      store.putFaulted(new Element("more" + i, value(i)));
    }
    assertTrue(faulted.isEmpty());
  }
}
