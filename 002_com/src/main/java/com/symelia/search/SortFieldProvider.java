package com.symelia.search;

import java.util.List;

/**
 * Provides sort field information.
 */
interface SortFieldProvider {
  /**
   * Returns a list of NVPairs stored in this entry that were used for sorting. Might be null or empty.
   * @return a possibly empty, unsorted list of NVPairs.
   */
  public List<NVPair> getSortAttributes();

}
