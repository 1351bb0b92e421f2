/*
 * Checks off-heap authorities behind a heap caching tier capped at 10 entries. The tests cover
 * put/get/replace/remove results, eviction past the byte limit with one event per lost entry, and
 * refusal of non-serializable values. They also cover pinning that fails instead of evicting, and
 * an off-heap caching tier that spills whatever the heap part cannot hold. The static helpers here
 * are shared by the other off-heap tests in this package.
 */
package net.sf.ehcache.store.offheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.CacheStore;
import net.sf.ehcache.store.CachingTier;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.cachingtier.OffHeapCachingTier;

import org.junit.Test;

/**
 * Off-heap caches as the features manager builds them: a heap caching tier in front of the off-heap authority.
 */
public class OffHeapStoreTest {

  static final int MB = 1024 * 1024;

  /**
   * The heap tier holds at most 10 entries, and offHeapBytes is the cache's own off-heap limit;
   * pool tests pass 0.
   */
  static Cache cache(String name, long offHeapBytes) {
    return new Cache(new CacheConfiguration().name(name).maxEntriesLocalHeap(10).overflowToOffHeap(true).maxBytesLocalOffHeap(offHeapBytes));
  }

  /**
   * Records each evicted element in order into the returned list, which keeps filling as the cache
   * evicts; expirations are ignored.
   */
  static List<Element> evictions(Cache cache) {
    final List<Element> evicted = new ArrayList<Element>();
    cache.getCacheEventNotificationService().registerListener(new CacheEventListener() {
      @Override
      public void notifyElementEvicted(Ehcache c, Element element) {
        evicted.add(element);
      }

      @Override
      public void notifyElementExpired(Ehcache c, Element element) {
      }
    });
    return evicted;
  }

  /**
   * The heap tier draws on an unbounded pool, so only the authority's byte limit can cause
   * evictions; the authority is built with no shared pool.
   */
  static CacheStore store(Cache cache) {
    return new CacheStore(OnHeapCachingTier.createOnHeapCache(cache, new UnboundedPool()), OffHeapStoreFactory.createAuthority(cache, null, null));
  }

  /**
   * The index, a colon and 1000 'x' characters, so each element costs roughly 1 KB and its index
   * can be read back; value(7) is "7:" then 1000 x's.
   */
  static String value(int i) {
    return i + ":" + new String(new char[1000]).replace('\0', 'x');
  }

  @Test
  public void offHeapCacheKeepsElementsAndEvictsPastItsSize() {
    Cache cache = cache("j2", MB);
    List<Element> evicted = evictions(cache);
    CacheStore store = store(cache);

    List<String> list = new ArrayList<String>(Arrays.asList("x", "y"));
    // put returns true for a new key and false when it replaces an existing one.
    assertTrue(store.put(new Element("a", list)));
    assertEquals(list, store.get("a").getObjectValue());
    assertFalse(store.put(new Element("a", "1")));
    assertEquals("1", store.get("a").getObjectValue());
    // replace returns the old element for a present key; for an absent key it returns null and
    // stores nothing.
    assertEquals("1", store.replace(new Element("a", "2")).getObjectValue());
    assertNull(store.replace(new Element("b", "2")));
    assertEquals("2", store.remove("a").getObjectValue());
    assertEquals(0, store.getSize());

    // About 4 MB of values against a 1 MB limit, so many of them must be evicted.
    int n = 4000;
    for (int i = 0; i < n; i++) {
      store.put(new Element(i, value(i)));
    }
    assertTrue(store.getSize() < n);
    // Each element missing from the store has fired exactly one eviction event.
    assertEquals(n - store.getSize(), evicted.size());
    assertTrue(store.getOffHeapSizeInBytes() <= MB);
    assertEquals(value(n - 1), store.get(n - 1).getObjectValue());
    // Evicted keys are gone from the store, yet each event still carries the element's original
    // value.
    for (Element e : evicted) {
      assertNull(store.get(e.getObjectKey()));
      assertEquals(value((Integer) e.getObjectKey()), e.getObjectValue());
    }
  }

  @Test
  public void nonSerializableElementIsRefused() {
    CacheStore store = store(cache("refuse", MB));
    try {
      // A plain Object is not Serializable, so the off-heap authority cannot store it, and the
      // failed put leaves the store empty.
      store.put(new Element("k", new Object()));
      fail();
    } catch (CacheException e) {
      assertTrue(e.getMessage().contains("is not serializable"));
    }
    assertEquals(0, store.getSize());
  }

  @Test
  public void pinnedCacheKeepsItsEntriesAndFailsWhenFull() {
    Cache cache = cache("pinned", 256 * 1024);
    // INCACHE pinning forbids eviction, so filling 256 KB has to end in an error rather than in
    // eviction.
    cache.getCacheConfiguration().pinning(new PinningConfiguration().store(PinningConfiguration.Store.INCACHE));
    List<Element> evicted = evictions(cache);
    CacheStore store = store(cache);
    int stored = 0;
    try {
      for (; stored < 1000; stored++) {
        store.put(new Element(stored, value(stored)));
      }
      fail("a full pinned cache took every element");
    } catch (OutOfMemoryError e) {
      // full, and may not evict
    }
    // At about 1 KB per element, well over 100 fit before the error; none were evicted, and every
    // one that went in reads back unchanged.
    assertTrue(stored > 100);
    assertTrue(evicted.isEmpty());
    for (int i = 0; i < stored; i++) {
      assertEquals(value(i), store.get(i).getObjectValue());
    }
  }

  @Test
  public void cachingTierKeepsHotEntriesOffHeapAndFallsBackToTheAuthority() {
    Cache cache = cache("tier", MB);
    // The off-heap caching tier wraps a heap caching tier, so recent entries stay on heap and the
    // overflow goes to the tier's own off-heap space, apart from the authority.
    OffHeapCachingTier<Serializable, Element> tier = OffHeapStoreFactory.createCachingTier(cache, null,
        OnHeapCachingTier.createOnHeapCache(cache, new UnboundedPool()));
    OffHeapStore authority = OffHeapStoreFactory.createAuthority(cache, null, null);
    @SuppressWarnings({"unchecked", "rawtypes"})
    CacheStore store = new CacheStore((CachingTier) tier, authority);
    for (int i = 0; i < 100; i++) {
      store.put(new Element(i, value(i)));
      assertEquals(value(i), store.get(i).getObjectValue());
    }
    // The heap part keeps 10 entries, per maxEntriesLocalHeap(10), and the other 90 of the 100 sit
    // in the tier's off-heap part.
    assertEquals(10, tier.getInMemorySize());
    assertEquals(90, tier.getOffHeapSize());

    // Key 0 left the heap part long ago but is still served.
    assertEquals(value(0), store.get(0).getObjectValue());
    store.put(new Element(5, "new"));
    assertEquals("new", store.get(5).getObjectValue());
    // The authority holds all 100 keys wherever the tier keeps copies, and the update of key 5
    // replaced its entry rather than adding one.
    assertEquals(100, authority.getSize());
  }
}
