/*
 * Tests search over off-heap caches whose index is fed by the off-heap authority. Each test calls
 * start, directly or through startWithPeople. It builds a fresh manager, restartability and search
 * manager, then wires a heap caching tier and the authority into an id-assigning store set on the
 * cache. Last, it starts the restartability and marks recovery complete. stop runs after every
 * test and shuts the three down. Queries are built by query, which always includes keys, and
 * keys(StoreQuery) gathers the found keys into a sorted set, so assertions do not depend on result
 * order.
 */
package net.sf.ehcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.symelia.offheapstore.paging.PageSource;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.pool.impl.UnboundedPool;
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
import net.sf.ehcache.store.CacheStore;
import net.sf.ehcache.store.ElementIdAssigningStore;
import net.sf.ehcache.store.StoreQuery;
import net.sf.ehcache.store.cachingtier.OnHeapCachingTier;
import net.sf.ehcache.store.offheap.OffHeapStore;
import net.sf.ehcache.store.offheap.OffHeapStoreFactory;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolImpl;
import net.sf.ehcache.store.offheap.search.LuceneIndexedSearchManager;
import net.sf.ehcache.store.restartability.EhcacheRestartability;
import net.sf.ehcache.util.AtomicLongSequence;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Searchable off-heap caches as the features manager builds them: the off-heap authority (restartable
 * or not) feeds the search manager's index, the store is wrapped to give elements ids, and queries
 * run on the store.
 */
public class LuceneIndexedSearchTest {

  /**
   * Attribute handles for includeAttribute, addOrderBy and reading results; their names match the
   * search attributes that start declares.
   */
  private static final Attribute NAME = new Attribute("name");
  private static final Attribute AGE = new Attribute("age");
  private static final Attribute DEPT = new Attribute("dept");

  /**
   * Its root is the manager's disk store path, so the restartable log and any on-disk index live
   * in a directory of this test's own.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private CacheManager manager;
  private EhcacheRestartability restartability;
  private LuceneIndexedSearchManager search;
  private Cache cache;
  /**
   * What the search manager's shouldIndex reported after the store was built and before the log
   * was replayed; the restart test expects false once a clean shutdown has kept the index.
   */
  private boolean indexedReplay;

  /**
   * @param pool null for an off-heap cache of its own size; else a restartable cache drawing on the pool
   * @param indexPages where the index is kept, null for on disk
   */
  private void start(OffHeapPool pool, PageSource indexPages) {
    // A manager from WithoutFeaturesManager does not build the off-heap store itself, which is why
    // the store is set on the cache below.
    manager = new CacheManager(WithoutFeaturesManager.configuration().diskStorePath(folder.getRoot().getPath()));
    restartability = new EhcacheRestartability(manager);
    search = new LuceneIndexedSearchManager(manager.getDiskStorePathManager(), indexPages);
    // Started before the authority is created, since the authority is handed this manager and puts
    // elements into its index.
    search.startup();
    // A cache of its own gets 1 << 20 = 1,048,576 bytes off-heap; with a pool the size is 0 and
    // the restartable authority draws on the pool instead.
    CacheConfiguration config = new CacheConfiguration().name("people").overflowToOffHeap(true).maxBytesLocalOffHeap(pool == null ? 1 << 20 : 0)
        .searchable(new Searchable().searchAttribute(new SearchAttribute().name("name"))
            .searchAttribute(new SearchAttribute().name("age").type("java.lang.Integer")).searchAttribute(new SearchAttribute().name("dept")));
    if (pool != null) {
      config.persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALRESTARTABLE).synchronousWrites(true));
    }
    cache = new Cache(config);
    manager.addCache(cache);
    // Either authority receives the search manager, so its puts, removes and evictions reach the
    // index.
    OffHeapStore authority = pool != null ? OffHeapStoreFactory.createRestartableAuthority(restartability, cache, pool, search, true)
        : OffHeapStoreFactory.createAuthority(cache, null, search);
    // Restartable caches take the element-id sequence kept by the restartability for "people", so
    // ids continue across restarts; otherwise a fresh AtomicLongSequence makes the first put get
    // id 1.
    cache.setStore(new ElementIdAssigningStore(new CacheStore(OnHeapCachingTier.createOnHeapCache(cache, new UnboundedPool()), authority),
        pool != null ? restartability.getElementIdSequence("people") : new AtomicLongSequence()));
    // Read before restartability.startup, which replays the log into the store built above.
    indexedReplay = search.shouldIndex();
    restartability.startup();
    // Called only after the replay, so the search manager learns that recovery has finished.
    search.recoveryComplete();
  }

  /**
   * A non-restartable cache with its index in 16 << 20 = 16,777,216 bytes of pages. put
   * capitalises names, giving "Ann" 30 x, "Bob" 40 y, "Jo" 50 x and "Nemo" 20 with a null dept.
   */
  private void startWithPeople() {
    start(null, pool(16 << 20).getPageSource());
    put("ann", 30, "x");
    put("bob", 40, "y");
    put("jo", 50, "x");
    put("nemo", 20, null);
  }

  @After
  public void stop() {
    // The manager is shut down first, then the restartability, then the search manager.
    manager.shutdown();
    restartability.shutdown();
    search.shutdown();
  }

  @Test
  public void eachCriterionKindSelectsItsElements() {
    startWithPeople();
    assertEquals(keys("ann", "bob", "jo", "nemo"), keys(query()));
    assertEquals(keys("bob"), keys(query(new EqualTo("age", 40))));
    // The name held is "Ann", capitalised by put, so the lower-case key "ann" would not match.
    assertEquals(keys("bob", "jo", "nemo"), keys(query(new NotEqualTo("name", "Ann"))));
    assertEquals(keys("jo"), keys(query(new GreaterThan("age", 40))));
    assertEquals(keys("bob", "jo"), keys(query(new GreaterThanOrEqual("age", 40))));
    assertEquals(keys("ann", "nemo"), keys(query(new LessThan("age", 40))));
    assertEquals(keys("ann", "bob", "nemo"), keys(query(new LessThanOrEqual("age", 40))));
    // With both bounds exclusive, 30 and 50 drop out and only bob's 40 remains; the inclusive form
    // on the next line keeps ann, bob and jo.
    assertEquals(keys("bob"), keys(query(new Between("age", 30, 50, false, false))));
    assertEquals(keys("ann", "bob", "jo"), keys(query(new Between("age", 30, 50, true, true))));
    // Case-insensitive: "?" takes one character and "O" must come second, so "Bob" and "Jo" match
    // while "Nemo" (second letter e) and "Ann" do not.
    assertEquals(keys("bob", "jo"), keys(query(new ILike("name", "?O*"))));
    assertEquals(keys("ann"), keys(query(new NotILike("name", "*o*"))));
    assertEquals(keys("ann", "nemo"), keys(query(new InCollection("age", Arrays.asList(20, 30)))));
    assertEquals(keys("nemo"), keys(query(new IsNull("dept"))));
    assertEquals(keys("ann", "bob", "jo"), keys(query(new NotNull("dept"))));
    // dept "x" picks ann (30) and jo (50), and only jo is older than 30.
    assertEquals(keys("jo"), keys(query(new And(new EqualTo("dept", "x"), new GreaterThan("age", 30)))));
    assertEquals(keys("ann", "bob"), keys(query(new Or(new EqualTo("name", "Ann"), new EqualTo("dept", "y")))));
    // "salary" is not a declared search attribute, so executing the query throws a SearchException
    // naming it, even inside an Or.
    try {
      query(new Or(new EqualTo("age", 30), new EqualTo("salary", 1))).execute();
      fail();
    } catch (SearchException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("salary"));
    }
  }

  @Test
  public void resultsHoldKeysValuesAndAttributesOfTheElementTheyFound() {
    startWithPeople();
    // Ids come from the AtomicLongSequence in put order: ann was put first and gets 1, nemo fourth
    // and gets 4.
    assertEquals(1, ElementIdHelper.getId(cache.get("ann")));
    assertEquals(4, ElementIdHelper.getId(cache.get("nemo")));
    // NotNull("dept") drops nemo, descending age orders jo (50) before bob (40) before ann (30),
    // and maxResults(2) stops after bob.
    List<Result> rows = new StoreQuery(cache).addCriteria(new NotNull("dept")).includeKeys().includeValues()
        .includeAttribute(AGE).addOrderBy(AGE, false).maxResults(2).execute().all();
    assertEquals(2, rows.size());
    assertEquals("jo", rows.get(0).getKey());
    assertEquals(new Person("Jo", 50, "x"), rows.get(0).getValue());
    assertEquals(50, rows.get(0).getAttribute(AGE));
    assertEquals("bob", rows.get(1).getKey());
    assertEquals(40, rows.get(1).getAttribute(AGE));
    // Only AGE was included, so NAME reads null.
    assertNull(rows.get(1).getAttribute(NAME));

    put("bob", 41, "y");
    // Replacing bob takes the next id from the sequence, 5.
    assertEquals(5, ElementIdHelper.getId(cache.get("bob")));
    // The earlier row's value is read after the replacement and comes back null, since the element
    // it found has been replaced.
    assertNull(rows.get(1).getValue());
    cache.remove("jo");
    assertEquals(keys("ann", "bob", "nemo"), keys(query()));
    Result bob = query(new EqualTo("age", 41)).includeValues().execute().all().get(0);
    assertEquals(new Person("Bob", 41, "y"), bob.getValue());

    // Ascending age over what remains gives nemo (20), ann (30) and bob (41); maxResults(5) is
    // more than the three left after jo's removal.
    List<Result> depts = new StoreQuery(cache).includeAttribute(DEPT).addOrderBy(AGE, true).maxResults(5).execute().all();
    assertEquals(3, depts.size());
    assertNull(depts.get(0).getAttribute(DEPT));
    assertEquals("y", depts.get(2).getAttribute(DEPT));
  }

  @Test
  public void groupsCarryTheirAggregates() {
    startWithPeople();
    // Nemo is filtered out, so the groups are dept "x" with ann 30 and jo 50, and dept "y" with
    // bob 40.
    List<Result> groups = new StoreQuery(cache).addCriteria(new NotNull("dept")).includeAttribute(DEPT).addGroupBy(DEPT)
        .addOrderBy(DEPT, true).includeAggregator(new Aggregator(Function.COUNT, null))
        .includeAggregator(new Aggregator(Function.SUM, AGE)).includeAggregator(new Aggregator(Function.MIN, AGE))
        .includeAggregator(new Aggregator(Function.MAX, AGE)).includeAggregator(new Aggregator(Function.AVERAGE, AGE))
        .execute().all();
    assertEquals(2, groups.size());
    assertEquals("x", ((GroupedResultImpl) groups.get(0)).getGroupByValues().get("dept"));
    // Group "x": COUNT 2, SUM 30 + 50 = 80 as a Long, MIN 30, MAX 50, AVERAGE 80 / 2 = 40.0.
    assertEquals(Arrays.<Object>asList(2, 80L, 30, 50, 40.0), groups.get(0).getAggregatorResults());
    // The group value is also readable as the included DEPT attribute.
    assertEquals("y", groups.get(1).getAttribute(DEPT));
    assertEquals(Arrays.<Object>asList(1, 40L, 40, 40, 40.0), groups.get(1).getAggregatorResults());

    // Without a group-by, the aggregator gives one row: nemo 20, ann 30 and bob 40 are under 45,
    // so COUNT is 3.
    List<Result> total = new StoreQuery(cache).addCriteria(new LessThan("age", 45))
        .includeAggregator(new Aggregator(Function.COUNT, null)).execute().all();
    assertEquals(1, total.size());
    assertEquals(Arrays.<Object>asList(3), total.get(0).getAggregatorResults());
  }

  @Test
  public void evictedElementsLeaveTheIndex() {
    // The index is again in 16 MB of pages, but the cache holds only its own 1 MB off-heap.
    start(null, pool(16 << 20).getPageSource());
    // A 1000-character string of 'p'; 4000 values of at least this size exceed the 1 MB off-heap,
    // which forces evictions.
    String padding = new String(new char[1000]).replace('\0', 'p');
    for (int i = 0; i < 4000; i++) {
      cache.put(new Element("k" + i, new Person(padding, i, "x")));
    }
    // The keys the store still holds after evictions; the index must return exactly these, so
    // evicted keys have left it.
    TreeSet<Object> held = new TreeSet<Object>(cache.getStore().getKeys());
    assertTrue(held.size() < 4000);
    assertEquals(held, keys(query()));
  }

  @Test
  public void cleanShutdownKeepsTheIndexForTheNextStart() {
    // Restartable with a 1 MB pool and the index on disk, so the index can outlive the stop below.
    start(pool(1 << 20), null);
    put("ann", 30, "x");
    put("bob", 40, "y");
    // A clean shutdown; the @After method later stops the objects made by the second start.
    stop();

    start(pool(1 << 20), null);
    // False here shows the replay needed no fresh indexing, yet the next queries still find bob
    // through the kept index.
    assertFalse(indexedReplay);
    assertEquals(keys("bob"), keys(query(new EqualTo("dept", "y"))));
    // Puts made after the restart are indexed alongside the recovered ones.
    put("cy", 35, "y");
    assertEquals(keys("bob", "cy"), keys(query(new EqualTo("dept", "y"))));
    assertEquals(new Person("Bob", 40, "y"), query(new EqualTo("age", 40)).includeValues().execute().all().get(0).getValue());
  }

  private static OffHeapPool pool(long bytes) {
    // A pool named "manager" of the given number of bytes.
    return new OffHeapPoolImpl(new HeuristicPoolConfiguration("manager", bytes, 1));
  }

  private void put(String key, int age, String dept) {
    // The stored name is the key with its first letter upper-cased, so "bob" becomes "Bob"; an
    // empty key would throw on charAt(0).
    cache.put(new Element(key, new Person(Character.toUpperCase(key.charAt(0)) + key.substring(1), age, dept)));
  }

  private StoreQuery query(Criteria... criteria) {
    // Keys are always included, because keys(StoreQuery) reads them from each result.
    StoreQuery query = new StoreQuery(cache).includeKeys();
    for (Criteria c : criteria) {
      query.addCriteria(c);
    }
    return query;
  }

  private static TreeSet<Object> keys(StoreQuery query) {
    // A TreeSet compares the keys, which works here because every key is a String.
    TreeSet<Object> keys = new TreeSet<Object>();
    for (Result result : query.execute().all()) {
      keys.add(result.getKey());
    }
    return keys;
  }

  /**
   * Builds the expected key set, comparable with equals to the one built from results.
   */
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
      // Two persons are equal when their name/age/dept strings match; a null dept prints as
      // "null", so two null depts compare equal.
      return o instanceof Person && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
      // Hashes the same string equals compares, keeping the two consistent.
      return toString().hashCode();
    }

    @Override
    public String toString() {
      return name + "/" + age + "/" + dept;
    }
  }
}
