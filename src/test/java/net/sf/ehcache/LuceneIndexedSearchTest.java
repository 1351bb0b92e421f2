package net.sf.ehcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.symelia.offheapstore.buffersource.OffHeapBufferSource;
import com.symelia.offheapstore.concurrent.ConcurrentOffHeapClockCache;
import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.paging.UpfrontAllocatingPageSource;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.PointerSize;
import com.symelia.offheapstore.storage.portability.Portability;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.aggregator.Aggregator;
import net.sf.ehcache.search.aggregator.Aggregator.Function;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Between;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.GreaterThan;
import net.sf.ehcache.search.expression.GreaterThanOrEqual;
import net.sf.ehcache.search.expression.ILike;
import net.sf.ehcache.search.expression.InCollection;
import net.sf.ehcache.search.expression.IsNull;
import net.sf.ehcache.search.expression.LessThan;
import net.sf.ehcache.search.expression.LessThanOrEqual;
import net.sf.ehcache.search.expression.NotEqualTo;
import net.sf.ehcache.search.expression.NotILike;
import net.sf.ehcache.search.expression.NotNull;
import net.sf.ehcache.search.expression.Or;
import net.sf.ehcache.search.impl.GroupedResultImpl;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.ElementIdAssigningStore;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.StoreQuery;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.writer.CacheWriterManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A searchable cache whose authority feeds LuceneIndexedSearchManager as the off-heap stores do:
 * through the storage-engine listener factory it hands out, queried through AbstractStore.
 */
public class LuceneIndexedSearchTest {

  private static final Attribute NAME = new Attribute("name");
  private static final Attribute AGE = new Attribute("age");
  private static final Attribute DEPT = new Attribute("dept");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final CacheConfiguration config = new CacheConfiguration().name("people").searchable(new Searchable()
      .searchAttribute(new SearchAttribute().name("name"))
      .searchAttribute(new SearchAttribute().name("age").type("java.lang.Integer"))
      .searchAttribute(new SearchAttribute().name("dept")));
  private final Cache cache = new Cache(config);
  private DiskStorePathManager path;
  private LuceneIndexedSearchManager search;

  @After
  public void shutdown() {
    search.shutdown();
    path.releaseLock();
  }

  /** Indexes kept in pages of a page source. */
  private void startOffHeap() throws Exception {
    start(new UpfrontAllocatingPageSource(new OffHeapBufferSource(), 16 << 20, 16 << 20, 1 << 20));
    put("ann", 30, "x");
    put("bob", 40, "y");
    put("jo", 50, "x");
    put("nemo", 20, null);
  }

  private void start(PageSource indexPages) throws Exception {
    path = new DiskStorePathManager(folder.getRoot().getAbsolutePath());
    search = new LuceneIndexedSearchManager(path, indexPages);
    search.startup();
    final AtomicLong ids = new AtomicLong();
    cache.setStore(new ElementIdAssigningStore(new IndexedStore(search, config), ids::incrementAndGet));
  }

  @Test
  public void eachCriterionKindSelectsItsElements() throws Exception {
    startOffHeap();
    assertEquals(keys("ann", "bob", "jo", "nemo"), keys(query()));
    assertEquals(keys("bob"), keys(query(new EqualTo("age", 40))));
    assertEquals(keys("bob", "jo", "nemo"), keys(query(new NotEqualTo("name", "Ann"))));
    assertEquals(keys("jo"), keys(query(new GreaterThan("age", 40))));
    assertEquals(keys("bob", "jo"), keys(query(new GreaterThanOrEqual("age", 40))));
    assertEquals(keys("ann", "nemo"), keys(query(new LessThan("age", 40))));
    assertEquals(keys("ann", "bob", "nemo"), keys(query(new LessThanOrEqual("age", 40))));
    assertEquals(keys("bob"), keys(query(new Between("age", 30, 50, false, false))));
    assertEquals(keys("ann", "bob", "jo"), keys(query(new Between("age", 30, 50, true, true))));
    assertEquals(keys("bob", "jo"), keys(query(new ILike("name", "?O*"))));
    assertEquals(keys("ann"), keys(query(new NotILike("name", "*o*"))));
    assertEquals(keys("ann", "nemo"), keys(query(new InCollection("age", Arrays.asList(20, 30)))));
    assertEquals(keys("nemo"), keys(query(new IsNull("dept"))));
    assertEquals(keys("ann", "bob", "jo"), keys(query(new NotNull("dept"))));
    assertEquals(keys("jo"), keys(query(new And(new EqualTo("dept", "x"), new GreaterThan("age", 30)))));
    assertEquals(keys("ann", "bob"), keys(query(new Or(new EqualTo("name", "Ann"), new EqualTo("dept", "y")))));
  }

  @Test
  public void resultsHoldKeysValuesAndAttributesInOrderUpToMaxResults() throws Exception {
    startOffHeap();
    List<Result> rows = new StoreQuery(cache).addCriteria(new NotNull("dept")).includeKeys().includeValues()
        .includeAttribute(AGE).addOrderBy(AGE, false).maxResults(2).execute().all();
    assertEquals(2, rows.size());
    assertEquals("jo", rows.get(0).getKey());
    assertEquals(new Person("Jo", 50, "x"), rows.get(0).getValue());
    assertEquals(50, rows.get(0).getAttribute(AGE));
    assertEquals("bob", rows.get(1).getKey());
    assertEquals(40, rows.get(1).getAttribute(AGE));
    assertNull(rows.get(1).getAttribute(NAME));

    put("bob", 41, "y");
    cache.remove("jo");
    assertEquals(keys("ann", "bob", "nemo"), keys(query()));
    Result bob = query(new EqualTo("age", 41)).includeValues().execute().all().get(0);
    assertEquals(new Person("Bob", 41, "y"), bob.getValue());
  }

  @Test
  public void groupsCarryTheirAggregates() throws Exception {
    startOffHeap();
    List<Result> groups = new StoreQuery(cache).addCriteria(new NotNull("dept")).includeAttribute(DEPT).addGroupBy(DEPT)
        .addOrderBy(DEPT, true).includeAggregator(new Aggregator(Function.COUNT, null))
        .includeAggregator(new Aggregator(Function.SUM, AGE)).includeAggregator(new Aggregator(Function.MIN, AGE))
        .includeAggregator(new Aggregator(Function.MAX, AGE)).includeAggregator(new Aggregator(Function.AVERAGE, AGE))
        .execute().all();
    assertEquals(2, groups.size());
    assertEquals("x", ((GroupedResultImpl) groups.get(0)).getGroupByValues().get("dept"));
    assertEquals(Arrays.<Object>asList(2, 80L, 30, 50, 40.0), groups.get(0).getAggregatorResults());
    assertEquals("y", groups.get(1).getAttribute(DEPT));
    assertEquals(Arrays.<Object>asList(1, 40L, 40, 40, 40.0), groups.get(1).getAggregatorResults());

    List<Result> total = new StoreQuery(cache).addCriteria(new LessThan("age", 45))
        .includeAggregator(new Aggregator(Function.COUNT, null)).execute().all();
    assertEquals(1, total.size());
    assertEquals(Arrays.<Object>asList(3), total.get(0).getAggregatorResults());
  }

  @Test
  public void aQueryOnAnAttributeTheCacheDoesNotDefineIsRefused() throws Exception {
    startOffHeap();
    try {
      query(new Or(new EqualTo("age", 30), new EqualTo("salary", 1))).execute();
      fail();
    } catch (SearchException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("salary"));
    }
  }

  @Test
  public void cleanShutdownKeepsTheIndexForTheNextStart() throws Exception {
    start(null);
    put("ann", 30, "x");
    put("bob", 40, "y");
    shutdown();

    start(null);
    assertFalse(search.shouldIndex());
    assertEquals(keys("bob"), keys(query(new EqualTo("dept", "y"))));
    search.recoveryComplete();
    put("cy", 35, "y");
    assertEquals(keys("bob", "cy"), keys(query(new EqualTo("dept", "y"))));
    assertTrue(new File(folder.getRoot(), "search-index").isDirectory());
  }

  private void put(String key, int age, String dept) {
    cache.put(new Element(key, new Person(Character.toUpperCase(key.charAt(0)) + key.substring(1), age, dept)));
  }

  private StoreQuery query(Criteria... criteria) {
    StoreQuery query = new StoreQuery(cache).includeKeys();
    for (Criteria c : criteria) {
      query.addCriteria(c);
    }
    return query;
  }

  private static TreeSet<Object> keys(StoreQuery query) {
    TreeSet<Object> keys = new TreeSet<Object>();
    for (Result result : query.execute().all()) {
      keys.add(result.getKey());
    }
    return keys;
  }

  private static TreeSet<Object> keys(Object... keys) {
    return new TreeSet<Object>(Arrays.asList(keys));
  }

  public static final class Person implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String name;
    public final Integer age;
    public final String dept;

    Person(String name, int age, String dept) {
      this.name = name;
      this.age = age;
      this.dept = dept;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Person && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
      return toString().hashCode();
    }

    @Override
    public String toString() {
      return name + "/" + age + "/" + dept;
    }
  }

  /**
   * An authority as the off-heap stores build theirs: an off-heap map whose storage engines feed
   * the search manager. Only what a cache's reads, writes and removals call.
   */
  private static final class IndexedStore extends AbstractStore {
    private final ConcurrentOffHeapClockCache<Serializable, Element> map;

    IndexedStore(LuceneIndexedSearchManager search, CacheConfiguration config) {
      super(search, config.getName());
      PageSource source = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), 4 << 20, 4 << 20, 1 << 20);
      Portability<Serializable> keys = new EhcacheKeyPortability(config);
      map = new ConcurrentOffHeapClockCache<Serializable, Element>(source, search.newSearchStorageEngineListeningFactory(
          OffHeapBufferStorageEngine.<Serializable, Element>createFactory(PointerSize.INT, source, 4096, keys,
              new EhcacheElementPortability(config), false, true), keys, config), null);
    }

    @Override public boolean put(Element element) { return map.put((Serializable) element.getObjectKey(), element) == null; }
    @Override public Element getQuiet(Object key) { return map.get(key); }
    @Override public Element remove(Object key) { return map.remove(key); }
    @Override public boolean putWithWriter(Element element, CacheWriterManager writerManager) { throw new UnsupportedOperationException(); }
    @Override public Element get(Object key) { throw new UnsupportedOperationException(); }
    @Override public List<?> getKeys() { throw new UnsupportedOperationException(); }
    @Override public Element removeWithWriter(Object key, CacheWriterManager writerManager) { throw new UnsupportedOperationException(); }
    @Override public void removeAll() { throw new UnsupportedOperationException(); }
    @Override public Element putIfAbsent(Element element) { throw new UnsupportedOperationException(); }
    @Override public Element removeElement(Element element, ElementValueComparator comparator) { throw new UnsupportedOperationException(); }
    @Override public boolean replace(Element old, Element element, ElementValueComparator comparator) { throw new UnsupportedOperationException(); }
    @Override public Element replace(Element element) { throw new UnsupportedOperationException(); }
    @Override public void dispose() { throw new UnsupportedOperationException(); }
    @Override public int getSize() { throw new UnsupportedOperationException(); }
    @Override public int getInMemorySize() { throw new UnsupportedOperationException(); }
    @Override public int getOffHeapSize() { throw new UnsupportedOperationException(); }
    @Override public int getOnDiskSize() { throw new UnsupportedOperationException(); }
    @Override public int getTerracottaClusteredSize() { throw new UnsupportedOperationException(); }
    @Override public long getInMemorySizeInBytes() { throw new UnsupportedOperationException(); }
    @Override public long getOffHeapSizeInBytes() { throw new UnsupportedOperationException(); }
    @Override public long getOnDiskSizeInBytes() { throw new UnsupportedOperationException(); }
    @Override public Status getStatus() { throw new UnsupportedOperationException(); }
    @Override public boolean containsKey(Object key) { throw new UnsupportedOperationException(); }
    @Override public boolean containsKeyOnDisk(Object key) { throw new UnsupportedOperationException(); }
    @Override public boolean containsKeyOffHeap(Object key) { throw new UnsupportedOperationException(); }
    @Override public boolean containsKeyInMemory(Object key) { throw new UnsupportedOperationException(); }
    @Override public void expireElements() { throw new UnsupportedOperationException(); }
    @Override public void flush() { throw new UnsupportedOperationException(); }
    @Override public boolean bufferFull() { throw new UnsupportedOperationException(); }
    @Override public Policy getInMemoryEvictionPolicy() { throw new UnsupportedOperationException(); }
    @Override public void setInMemoryEvictionPolicy(Policy policy) { throw new UnsupportedOperationException(); }
    @Override public Object getInternalContext() { throw new UnsupportedOperationException(); }
    @Override public Object getMBean() { throw new UnsupportedOperationException(); }
  }
}
