package com.symelia.search;

import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * An interface for providing index functionality down to the indexed grid/tier.
 */
interface IndexOwner {

  Timer getReaderRefreshTimer();

  /**
   * Declared to throw IndexException, so callers must handle a rejected attribute set.
   */
  void checkSchema(List<NVPair> newAttributes, boolean force) throws IndexException;

  Map<String, LuceneIndexManager.AttributeProperties> getSchema();

}
