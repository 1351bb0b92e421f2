/*
 * Holds one cache's Lucene index and serves its writes, queries and commits. update, remove and
 * clear go straight to the IndexWriter. search refreshes a SearcherManager over that writer so it
 * sees uncommitted changes, reads every hit into a row map, then sorts, groups, cuts and
 * aggregates those rows in memory. The schema map is shared by every path: update and define fill
 * it, read and aggregate use it to decode and check values, and commit saves it in commit data
 * that the constructor reads back when the index is reopened. An optional timer task commits every
 * five seconds until close cancels it.
 */
package com.symelia.search;

import com.symelia.search.LuceneIndexManager.AttributeProperties;
import com.symelia.search.aggregator.Aggregator;
import com.symelia.search.aggregator.OperationAggregator;
import com.symelia.offheapstore.paging.PageSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * The index of one cache: one document per key holding the key, the value id, the segment id and
 * the attributes. The attribute types (the schema) are kept in the commit data.
 */
final class CacheIndex implements IndexOwner {

  static final String KEY_FIELD = "__TC_KEY_FIELD";
  /**
   * Gets one unstored term for each attribute a document holds, so presence is indexed but read
   * never sees it.
   */
  static final String PRESENT_FIELD = "__TC_ATTRS";
  private static final String VALUE_FIELD = "__TC_VALUE";
  private static final String SEGMENT_FIELD = "__TC_SEGMENT";
  /**
   * Commit data keys are this prefix plus the attribute name; each value is
   * AttributeProperties.toString, a type name followed by a colon and an enum class name when
   * there is one.
   */
  private static final String SCHEMA_PREFIX = "schema.";
  /**
   * Used both as the first delay and as the period of the background commit.
   */
  private static final long COMMIT_INTERVAL_MILLIS = 5000;

  private final String name;
  private final Directory directory;
  private final IndexWriter writer;
  private final SearcherManager searchers;
  /**
   * Attribute name to value type; concurrent because writers, queries and the commit task on the
   * timer thread all use it.
   */
  private final ConcurrentMap<String, AttributeProperties> schema = new ConcurrentHashMap<String, AttributeProperties>();
  private final Timer timer;
  private final TimerTask commitTask;

  /**
   * Opens the index in the directory, or creates it there; a null directory keeps it in pages of
   * the page source, or on the heap when that is null too.
   */
  CacheIndex(String name, File dir, PageSource pages, Configuration config, Timer timer, final Logger logger) throws IOException {
    this.name = name;
    this.timer = timer;
    // A file directory wins; without one the index lives in off-heap pages, and with neither it
    // lives on the heap.
    directory = dir != null ? FSDirectory.open(dir)
        : pages != null ? new PageDirectory(pages, config.getOffHeapFsBlockSize()) : new RAMDirectory();
    IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_4_10_4, null);
    // Only values above zero override the writer's defaults, so the Configuration's default of -1
    // leaves them alone.
    if (config.getMaxRamBufferSize() > 0) {
      iwc.setRAMBufferSizeMB(config.getMaxRamBufferSize());
    }
    if (config.getMaxMergeThreadCount() > 0) {
      ConcurrentMergeScheduler scheduler = new ConcurrentMergeScheduler();
      scheduler.setMaxMergesAndThreads(config.getMaxMergeThreadCount(), config.getMaxMergeThreadCount());
      iwc.setMergeScheduler(scheduler);
    }
    writer = new IndexWriter(directory, iwc);
    // Rebuilds the schema from the last commit. A split with limit 2 gives the type and, if
    // present, the enum class; a bare type yields one element and a null enum class.
    for (Map.Entry<String, String> e : writer.getCommitData().entrySet()) {
      if (e.getKey().startsWith(SCHEMA_PREFIX)) {
        String[] type = e.getValue().split(":", 2);
        schema.put(e.getKey().substring(SCHEMA_PREFIX.length()),
            new AttributeProperties(ValueType.valueOf(type[0]), type.length > 1 ? type[1] : null));
      }
    }
    // applyAllDeletes is true, so refreshed searchers see updates and deletes before they are
    // committed.
    searchers = new SearcherManager(writer, true, null);
    if (config.isCommitThread()) {
      commitTask = new TimerTask() {
        @Override
        public void run() {
          // The exception is caught and logged because an exception escaping a TimerTask cancels
          // the shared java.util.Timer and stops every task on it.
          try {
            commit();
          } catch (Exception e) {
            logger.warn("Background commit of search index " + CacheIndex.this.name + " failed", e);
          }
        }
      };
      getReaderRefreshTimer().schedule(commitTask, COMMIT_INTERVAL_MILLIS, COMMIT_INTERVAL_MILLIS);
    } else {
      commitTask = null;
    }
  }

  @Override
  public Timer getReaderRefreshTimer() {
    return timer;
  }

  @Override
  public Map<String, AttributeProperties> getSchema() {
    return schema;
  }

  /**
   * Records the type of each attribute not seen before; a known attribute with a value of another
   * type is refused, or with force takes the new type.
   */
  @Override
  public void checkSchema(List<NVPair> newAttributes, boolean force) throws IndexException {
    for (NVPair pair : newAttributes) {
      // The type comes from the value's runtime class, not from a declared type.
      define(pair.getName(), pair.getObjectValue().getClass(), force);
    }
  }

  void define(String attribute, Class<?> type, boolean force) throws IndexException {
    AttributeProperties properties = AttributeProperties.of(type);
    // putIfAbsent makes the first definition atomic; a later or concurrent definition is compared
    // against whichever type won.
    AttributeProperties old = schema.putIfAbsent(attribute, properties);
    if (old != null && !old.equals(properties)) {
      if (!force) {
        throw new IndexException("Attribute " + attribute + " of cache " + name + " holds " + old + " values, not " + properties);
      }
      // With force the new type replaces the old one.
      schema.put(attribute, properties);
    }
  }

  void update(String key, ValueID value, List<NVPair> attributes, int segmentId) throws IndexException, IOException {
    // The check runs before the document is built, so a conflicting type throws and the key's old
    // document stays in place.
    checkSchema(attributes, false);
    Document doc = new Document();
    doc.add(new StringField(KEY_FIELD, key, Store.YES));
    // Stored, not indexed: read turns it back into a ValueID.
    doc.add(new StoredField(VALUE_FIELD, value.toLong()));
    // Indexed as a string and not stored, so clear can delete by segment term.
    doc.add(new StringField(SEGMENT_FIELD, Integer.toString(segmentId), Store.NO));
    for (NVPair pair : attributes) {
      // The lookup cannot miss, because checkSchema above defined every attribute of this list.
      schema.get(pair.getName()).getType().addTo(doc, pair.getName(), pair.getObjectValue());
      doc.add(new StringField(PRESENT_FIELD, pair.getName(), Store.NO));
    }
    // Deletes any document holding this key term and adds the new one in a single writer
    // operation.
    writer.updateDocument(new Term(KEY_FIELD, key), doc);
  }

  void remove(String key) throws IOException {
    writer.deleteDocuments(new Term(KEY_FIELD, key));
  }

  void clear(int segmentId) throws IOException {
    writer.deleteDocuments(new Term(SEGMENT_FIELD, Integer.toString(segmentId)));
  }

  /**
   * Runs a query (see {@link SearchBuilder} for the arguments). Aggregators cover every matching
   * document; rows, or groups when grouping, are sorted and then cut to maxResults.
   */
  SearchResult<IndexQueryResult> search(List<Object> queryStack, boolean includeKeys, boolean includeValues,
                                        Set<String> attributes, Set<String> groupBy, final List<NVPair> sortAttributes,
                                        List<NVPair> aggregatorList, int maxResults) throws IndexException, IOException {
    // QueryTranslator builds the Lucene query from the stack, using the schema.
    Query query = new QueryTranslator(schema, queryStack).translate();
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    // Blocks until a refresh is done, so writes made before this call are visible to the searcher
    // acquired next.
    searchers.maybeRefreshBlocking();
    IndexSearcher searcher = searchers.acquire();
    try {
      TotalHitCountCollector counter = new TotalHitCountCollector();
      // The first search only counts hits; that count is then the number of hits the second search
      // fetches, so every match is read.
      searcher.search(query, counter);
      if (counter.getTotalHits() > 0) {
        for (ScoreDoc hit : searcher.search(query, counter.getTotalHits()).scoreDocs) {
          rows.add(read(searcher.doc(hit.doc)));
        }
      }
    } finally {
      // Released in finally so a failed read does not keep the searcher referenced.
      searchers.release(searcher);
    }

    // Compares by the sort attributes in order, using the next attribute only on a tie; TRUE sorts
    // ascending and any other value descending. Example: values 3 and 5 give -2 ascending and 2
    // descending.
    Comparator<Map<String, Object>> order = new Comparator<Map<String, Object>>() {
      @Override
      public int compare(Map<String, Object> a, Map<String, Object> b) {
        for (NVPair sort : sortAttributes) {
          int c = compareValues(a.get(sort.getName()), b.get(sort.getName()));
          if (c != 0) {
            return Boolean.TRUE.equals(sort.getObjectValue()) ? c : -c;
          }
        }
        return 0;
      }
    };
    List<String> sortNames = new ArrayList<String>();
    for (NVPair sort : sortAttributes) {
      sortNames.add(sort.getName());
    }

    List<IndexQueryResult> results = new ArrayList<IndexQueryResult>();
    // Without grouping, each row becomes a result carrying the key and value id only if asked for.
    if (groupBy.isEmpty()) {
      Collections.sort(rows, order);
      for (Map<String, Object> row : limit(rows, maxResults)) {
        results.add(new QueryResult(includeKeys ? (String) row.get(KEY_FIELD) : null,
            includeValues ? (ValueID) row.get(VALUE_FIELD) : null, pairs(row, attributes), pairs(row, sortNames),
            Collections.<NVPair>emptySet(), Collections.<Aggregator>emptyList()));
      }
    } else {
      // Groups keyed by the list of groupBy values. LinkedHashMap keeps groups in order of their
      // first hit, and rows missing an attribute group under null for it.
      Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<List<Object>, List<Map<String, Object>>>();
      for (Map<String, Object> row : rows) {
        List<Object> groupKey = new ArrayList<Object>();
        for (String attribute : groupBy) {
          groupKey.add(row.get(attribute));
        }
        List<Map<String, Object>> group = groups.get(groupKey);
        if (group == null) {
          groups.put(groupKey, group = new ArrayList<Map<String, Object>>());
        }
        group.add(row);
      }
      // Each group is represented by its first row, and groups are sorted by that row.
      List<Map<String, Object>> firstRows = new ArrayList<Map<String, Object>>();
      for (List<Map<String, Object>> group : groups.values()) {
        firstRows.add(group.get(0));
      }
      Collections.sort(firstRows, order);
      for (Map<String, Object> first : limit(firstRows, maxResults)) {
        // Rebuilt from the first row, so it equals the key that row was grouped under and finds
        // its group.
        List<Object> groupKey = new ArrayList<Object>();
        for (String attribute : groupBy) {
          groupKey.add(first.get(attribute));
        }
        // Group results carry no key or value id: attributes, sort values and group values come
        // from the first row, and aggregators run over the whole group.
        results.add(new QueryResult(null, null, pairs(first, attributes), pairs(first, sortNames),
            new HashSet<NVPair>(pairs(first, groupBy)), aggregate(aggregatorList, groups.get(groupKey))));
      }
    }
    // The overall aggregators cover all matching rows, not just those kept by maxResults; the flag
    // is true when any document matched.
    return new SearchResult<IndexQueryResult>(results, aggregate(aggregatorList, rows), !rows.isEmpty());
  }

  /**
   * Commits the index with the schema in the commit data.
   */
  void commit() throws IOException {
    // The commit data is rebuilt from the whole schema each time, so every attribute defined so
    // far is saved.
    Map<String, String> data = new HashMap<String, String>();
    for (Map.Entry<String, AttributeProperties> e : schema.entrySet()) {
      data.put(SCHEMA_PREFIX + e.getKey(), e.getValue().toString());
    }
    writer.setCommitData(data);
    writer.commit();
  }

  /**
   * Closes the index, committing it first when keep is true, else dropping what was not committed.
   */
  void close(boolean keep) throws IOException {
    // Cancelled first so no background commit runs against a closing writer.
    if (commitTask != null) {
      commitTask.cancel();
    }
    searchers.close();
    if (keep) {
      commit();
      writer.close();
    } else {
      // Rollback discards uncommitted changes and closes the writer.
      writer.rollback();
    }
    directory.close();
  }

  /**
   * Only stored fields appear: the key, the value id and the attributes; segment and presence
   * terms are not stored.
   */
  private Map<String, Object> read(Document doc) throws IndexException {
    Map<String, Object> row = new HashMap<String, Object>();
    for (IndexableField field : doc) {
      String fieldName = field.name();
      if (fieldName.equals(KEY_FIELD)) {
        row.put(fieldName, field.stringValue());
      } else if (fieldName.equals(VALUE_FIELD)) {
        row.put(fieldName, new ValueID(field.numericValue().longValue()));
      } else {
        AttributeProperties attribute = schema.get(fieldName);
        // Every other field is decoded by its schema type, with the enum class for enum
        // attributes.
        row.put(fieldName, attribute.getType().read(field, attribute.getEnumClass()));
      }
    }
    return row;
  }

  private List<Aggregator> aggregate(List<NVPair> aggregatorList, List<Map<String, Object>> rows) throws IndexException {
    List<Aggregator> aggregators = new ArrayList<Aggregator>(aggregatorList.size());
    for (NVPair spec : aggregatorList) {
      AggregatorOperations operation = (AggregatorOperations) spec.getObjectValue();
      AttributeProperties attribute = schema.get(spec.getName());
      // An attribute absent from the schema skips this check; only SUM and AVERAGE need numeric
      // values.
      if ((operation == AggregatorOperations.SUM || operation == AggregatorOperations.AVERAGE)
          && attribute != null && !attribute.getType().isNumeric()) {
        throw new IndexException("Cannot " + operation + " the non-numeric attribute " + spec.getName());
      }
      OperationAggregator aggregator = new OperationAggregator(operation, spec.getName());
      for (Map<String, Object> row : rows) {
        // Each aggregator sees every row of the list; rows without the attribute are passed as
        // well.
        aggregator.accept(row);
      }
      aggregators.add(aggregator);
    }
    return aggregators;
  }

  private static List<NVPair> pairs(Map<String, Object> row, Collection<String> names) {
    List<NVPair> pairs = new ArrayList<NVPair>();
    for (String attribute : names) {
      Object value = row.get(attribute);
      // Null values are skipped, so a row without an attribute yields no pair for it.
      if (value != null) {
        pairs.add(AbstractNVPair.createNVPair(attribute, value));
      }
    }
    return pairs;
  }

  private static <T> List<T> limit(List<T> list, int maxResults) {
    // A negative maxResults means no limit. Example: maxResults 10 with 25 rows keeps the first
    // 10, and maxResults 0 keeps none.
    return maxResults >= 0 && list.size() > maxResults ? list.subList(0, maxResults) : list;
  }

  /**
   * Orders missing values first.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static int compareValues(Object a, Object b) {
    if (a == null || b == null) {
      // Example: (null, 4) gives -1, (4, null) gives 1 and (null, null) gives 0; otherwise both
      // values must be Comparable to each other.
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    return ((Comparable) a).compareTo(b);
  }
}
