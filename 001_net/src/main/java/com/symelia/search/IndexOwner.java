/*
 * Declares an interface with three methods: get the searcher refresh timer, check the schema, and
 * read the schema.
 */
package com.symelia.search;

import java.util.List;
import java.util.Map;
import java.util.Timer;

interface IndexOwner {

  Timer getSearcherRefreshTimer();

  void checkSchema(List<NVPair> extraAttributeValues, boolean force) throws IndexException;

  Map<String, LuceneIndexManager.AttributeProperties> getSchema();

}
