package net.sf.ehcache.store.offheap.configuration;

/**
 * Sizing of an off-heap area and of the segmented map built on it.
 */
public interface OffHeapConfiguration {

  /**
   * @return bytes allocated upfront for the area
   */
  long getMaximumSize();

  /**
   * @return largest chunk asked of the buffer source
   */
  long getMaximumChunkSize();

  /**
   * @return smallest chunk asked of the buffer source before giving up
   */
  long getMinimumChunkSize();

  /**
   * @return size of the pages each segment's storage engine takes
   */
  int getSegmentDataPageSize();

  /**
   * @return initial number of table slots of each segment
   */
  int getInitialSegmentTableSize();

  /**
   * @return number of segments of the map
   */
  int getConcurrency();
}
