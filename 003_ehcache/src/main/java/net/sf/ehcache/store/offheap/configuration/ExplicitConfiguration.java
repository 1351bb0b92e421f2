/*
 * Holds six off-heap sizing values fixed at construction and returns each unchanged from its
 * getter; toString lays them out as a labelled report, one line per setting.
 */
package net.sf.ehcache.store.offheap.configuration;

import static com.symelia.offheapstore.util.DebuggingUtils.toBase2SuffixedString;

/**
 * An off-heap configuration whose values are given as they are.
 */
public class ExplicitConfiguration implements OffHeapConfiguration {

  private final long maximumSize;
  private final long maximumChunkSize;
  private final long minimumChunkSize;
  /**
   * Number of segments; HeuristicConfiguration passes a power of two from 1 to 16, but this class
   * accepts any int.
   */
  private final int concurrency;
  private final int initialSegmentTableSize;
  private final int segmentDataPageSize;

  /**
   * Values are stored without checks; the maximum chunk size comes before the minimum, the order
   * HeuristicConfiguration passes them in.
   */
  public ExplicitConfiguration(long maximumSize, long maximumChunkSize, long minimumChunkSize, int concurrency,
      int initialSegmentTableSize, int segmentDataPageSize) {
    this.maximumSize = maximumSize;
    this.maximumChunkSize = maximumChunkSize;
    this.minimumChunkSize = minimumChunkSize;
    this.concurrency = concurrency;
    this.initialSegmentTableSize = initialSegmentTableSize;
    this.segmentDataPageSize = segmentDataPageSize;
  }

  @Override
  public long getMaximumSize() {
    return maximumSize;
  }

  @Override
  public long getMaximumChunkSize() {
    return maximumChunkSize;
  }

  @Override
  public long getMinimumChunkSize() {
    return minimumChunkSize;
  }

  @Override
  public int getConcurrency() {
    return concurrency;
  }

  @Override
  public int getInitialSegmentTableSize() {
    return initialSegmentTableSize;
  }

  @Override
  public int getSegmentDataPageSize() {
    return segmentDataPageSize;
  }

  @Override
  public String toString() {
    // Chunk sizes share one line as minimum to maximum; every value except concurrency goes
    // through toBase2SuffixedString, with the table size labelled in slots and the byte sizes
    // suffixed with B.
    return getClass().getSimpleName() + ":\n"
        + "Maximum Size               : " + toBase2SuffixedString(maximumSize) + "B\n"
        + "Chunk Sizes                : " + toBase2SuffixedString(minimumChunkSize) + "B to " + toBase2SuffixedString(maximumChunkSize) + "B\n"
        + "Concurrency                : " + concurrency + "\n"
        + "Initial Segment Table Size : " + toBase2SuffixedString(initialSegmentTableSize) + " slots\n"
        + "Segment Data Page Size     : " + toBase2SuffixedString(segmentDataPageSize) + "B\n";
  }
}
