package com.symelia.search;

import java.util.List;

/**
 * Result of an IndexQuery operation.
 */
public interface IndexQueryResult extends SortFieldProvider {
  /**
   * Returns a list of NVPairs stored in this entry. May be null or empty if it was not part of an execute operation.
   * @return a possibly empty, unsorted list of NVPairs.
   */
  public List<NVPair> getAttributes();

}
