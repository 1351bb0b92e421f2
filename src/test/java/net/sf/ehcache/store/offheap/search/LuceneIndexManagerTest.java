package net.sf.ehcache.store.offheap.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.symelia.search.AbstractNVPair;
import com.symelia.search.Configuration;
import com.symelia.search.GroupedQueryResult;
import com.symelia.search.IndexException;
import com.symelia.search.IndexQueryResult;
import com.symelia.search.LuceneIndexManager;
import com.symelia.search.NVPair;
import com.symelia.search.NonGroupedQueryResult;
import com.symelia.search.NullProcessingContext;
import com.symelia.search.SearchBuilder;
import com.symelia.search.SearchResult;
import com.symelia.search.ValueID;
import com.symelia.search.aggregator.Aggregator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The search index used the way LuceneIndexedSearchManager uses it.
 */
public class LuceneIndexManagerTest {

  private static final String KEY = "__TC_KEY_FIELD";
  private static final NullProcessingContext CTX = new NullProcessingContext();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private LuceneIndexManager manager = open(null, true);

  @Test
  public void upsertReplacesRemoveAndClearDelete() throws Exception {
    String binaryKey = "k\u0000\u00ff";
    put(binaryKey, 1, 0, "age", 1);
    put(binaryKey, 2, 0, "age", 2);
    put("b", 3, 1, "age", 3);
    SearchResult<IndexQueryResult> r = run(query().term("age", 2).includeValues(true));
    assertEquals(1, r.getQueryResults().size());
    assertEquals(binaryKey, map(r.getQueryResults().get(0).getAttributes()).get(KEY));
    assertEquals(2, ((NonGroupedQueryResult) r.getQueryResults().get(0)).getValue().toLong());
    assertEquals(set(binaryKey, "b"), keys(query()));

    manager.remove("c", binaryKey, 0, CTX);
    assertEquals(set("b"), keys(query()));
    put("a", 4, 0, "age", 4);
    manager.clear("c", 1, CTX);
    assertEquals(set("a"), keys(query()));
  }

  @Test
  public void eachCriterionKindIsTranslated() throws Exception {
    put("ann", 1, 0, "name", "Ann", "age", 30, "weight", 55.5, "unit", TimeUnit.SECONDS);
    put("bob", 2, 0, "name", "Bob", "age", 40, "weight", 80.0);
    put("jo", 3, 1, "name", "Joanna", "age", 50, "weight", 62.0, "unit", TimeUnit.DAYS);
    assertEquals(set("bob"), keys(query().term("age", 40)));
    assertEquals(set("ann", "jo"), keys(query().notEqualTerm("name", "Bob")));
    assertEquals(set("jo"), keys(query().greaterThan("age", 40)));
    assertEquals(set("bob", "jo"), keys(query().greaterThanEqual("age", 40)));
    assertEquals(set("ann"), keys(query().lessThan("weight", 62.0)));
    assertEquals(set("ann", "jo"), keys(query().lessThanEqual("weight", 62.0)));
    assertEquals(set("bob"), keys(query().between("age", 30, "age", 50, false, false)));
    assertEquals(set("ann", "bob", "jo"), keys(query().between("age", 30, "age", 50, true, true)));
    assertEquals(set("ann"), keys(query().lessThan("unit", TimeUnit.HOURS)));
    assertEquals(set("jo"), keys(query().ilike("name", "jo*N?")));
    assertEquals(set("ann", "bob"), keys(query().notIlike("name", "*anna")));
    assertEquals(set("bob"), keys(query().isNull("unit")));
    assertEquals(set("ann", "jo"), keys(query().notNull("unit")));
    assertEquals(set("ann", "jo"), keys(query().beginGroup().or().term("age", 30).term("age", 50).endGroup()));
    assertEquals(set(), keys(query().beginGroup().or().endGroup()));
    assertEquals(set("jo"), keys(query().beginGroup().and().greaterThan("age", 30)
        .beginGroup().or().term("name", "Ann").ilike("name", "JO*").endGroup().endGroup()));
    assertEquals(set("ann", "bob", "jo"), keys(query().all()));
    assertEquals(set(), keys(query().term("unknown", 1)));

    try {
      keys(query().term("age", "forty"));
      fail();
    } catch (IndexException expected) {
    }
    try {
      put("x", 4, 0, "age", "old");
      fail();
    } catch (IndexException expected) {
    }
  }

  @Test
  public void groupsAggregatesOrdersAndLimits() throws Exception {
    put("a", 1, 0, "dept", "x", "age", 20, "pay", 1.5);
    put("b", 2, 0, "dept", "x", "age", 40, "pay", 2.5);
    put("c", 3, 0, "dept", "y", "age", 30);

    SearchResult<IndexQueryResult> r = run(query().attribute("age").attributeDescending("age").maxResults(2)
        .count().sum("age").average("age").min("age").max("age").sum("pay"));
    List<Object> ages = new ArrayList<Object>();
    for (IndexQueryResult row : r.getQueryResults()) {
      ages.add(map(row.getAttributes()).get("age"));
    }
    assertEquals(Arrays.<Object>asList(40, 30), ages);
    assertEquals(Arrays.<Object>asList(3, 90L, 30.0, 20, 40, 4.0), results(r.getAggregators()));
    assertTrue(r.isAnyCriteriaMatch());

    r = run(new SearchBuilder().attribute("dept").groupBy("dept").attributeAscending("dept").count().max("age").average("pay"));
    assertEquals(2, r.getQueryResults().size());
    GroupedQueryResult x = (GroupedQueryResult) r.getQueryResults().get(0);
    GroupedQueryResult y = (GroupedQueryResult) r.getQueryResults().get(1);
    assertEquals(Collections.singleton(AbstractNVPair.createNVPair("dept", "x")), x.getGroupedAttributes());
    assertEquals(Arrays.<Object>asList(2, 40, 2.0), results(x.getAggregators()));
    assertEquals(Arrays.<Object>asList(1, 30, null), results(y.getAggregators()));

    r = run(query().term("age", 99).count());
    assertFalse(r.isAnyCriteriaMatch());
    assertEquals(Arrays.<Object>asList(0), results(r.getAggregators()));
    try {
      run(query().sum("dept"));
      fail();
    } catch (IndexException expected) {
    }
  }

  @Test
  public void cleanShutdownKeepsTheIndexAndDestroyDeletesIt() throws Exception {
    File dir = folder.newFolder("search-index");
    Map<String, Class<?>> schema = new HashMap<String, Class<?>>();
    schema.put("when", Date.class);
    manager = open(dir, false);
    manager.initIndexSchema("c", schema);
    put("a", 7, 0, "when", new Date(1000), "unit", TimeUnit.MINUTES);
    put("b", 8, 0, "when", new Date(5000));
    manager.shutdown();

    manager = open(dir, false);
    SearchResult<IndexQueryResult> r = run(query().attribute("unit").greaterThan("when", new Date(500)).lessThan("when", new Date(2000))
        .includeValues(true));
    assertEquals(1, r.getQueryResults().size());
    Map<String, Object> row = map(r.getQueryResults().get(0).getAttributes());
    assertEquals("a", row.get(KEY));
    assertEquals(TimeUnit.MINUTES, row.get("unit"));
    ValueID id = ((NonGroupedQueryResult) r.getQueryResults().get(0)).getValue();
    assertEquals(7, id.toLong());
    try {
      put("c", 9, 0, "when", 5L);
      fail();
    } catch (IndexException expected) {
    }

    manager.destroy("c", CTX);
    assertFalse(new File(dir, "c").exists());
    assertEquals(set(), keys(query()));
  }

  private static LuceneIndexManager open(File dir, boolean ram) {
    LuceneIndexManager m = new LuceneIndexManager(dir, false, new Slf4jLoggerFactory(),
        new Configuration(4, 4, false, ram, false, 4, 8192, 262144));
    try {
      m.init();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return m;
  }

  private void put(String key, long id, int segment, Object... nameValues) throws IndexException {
    List<NVPair> attrs = new ArrayList<NVPair>();
    for (int i = 0; i < nameValues.length; i += 2) {
      attrs.add(AbstractNVPair.createNVPair((String) nameValues[i], nameValues[i + 1]));
    }
    manager.update("c", key, new ValueID(id), attrs, Collections.EMPTY_LIST, segment, CTX);
  }

  private static SearchBuilder query() {
    return new SearchBuilder().attribute(KEY);
  }

  private SearchResult<IndexQueryResult> run(SearchBuilder builder) throws IndexException {
    SearchBuilder.Search s = builder.build();
    return manager.searchIndex("c", -1, -1, s.getQueryStack(), false, s.isIncludeValues(), s.getAttributes(),
        s.getGroupByAttrs(), s.getSortAttributes(), s.getAggregatorList(), s.getMaxResults(), -1);
  }

  private TreeSet<Object> keys(SearchBuilder builder) throws IndexException {
    TreeSet<Object> keys = new TreeSet<Object>();
    for (IndexQueryResult row : run(builder).getQueryResults()) {
      keys.add(map(row.getAttributes()).get(KEY));
    }
    return keys;
  }

  private static Map<String, Object> map(List<NVPair> pairs) {
    Map<String, Object> map = new HashMap<String, Object>();
    for (NVPair pair : pairs) {
      map.put(pair.getName(), pair.getObjectValue());
    }
    return map;
  }

  private static List<Object> results(List<Aggregator> aggregators) {
    List<Object> results = new ArrayList<Object>();
    for (Aggregator aggregator : aggregators) {
      results.add(aggregator.getResult());
    }
    return results;
  }

  private static TreeSet<Object> set(Object... keys) {
    return new TreeSet<Object>(Arrays.asList(keys));
  }
}
