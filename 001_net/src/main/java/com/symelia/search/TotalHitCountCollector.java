package com.symelia.search;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * a collector that counts the total amount of hits returned.
 */
public class TotalHitCountCollector extends Collector {
  /**
   * Not synchronized, so each instance should be used by one search at a time.
   */
  private int hits;

  @Override
  public void setScorer(Scorer scorer) {
    // ask for no scores
  }

  @Override
  public void collect(int doc) {
    hits++;
  }

  @Override
  public void setNextReader(AtomicReaderContext ctxt) {
    // per-segment state is not needed for counting
  }

  @Override
  public boolean acceptsDocsOutOfOrder() {
    // Counting does not depend on document order, so any order is accepted.
    return true;
  }

  public int getTotalHits() {
    return hits;
  }

}
