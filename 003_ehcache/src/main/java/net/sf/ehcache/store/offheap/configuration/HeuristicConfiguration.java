package net.sf.ehcache.store.offheap.configuration;

/**
 * An off-heap configuration derived from a byte budget: up to 16 segments of at least 64 kB each, data pages of an
 * eighth of a segment's share (512 B to 1 MB), and the budget allocated in chunks of up to 1 GB.
 */
public class HeuristicConfiguration extends ExplicitConfiguration {

  private static final int MAXIMUM_CONCURRENCY = 16;
  private static final long MINIMUM_SEGMENT_SIZE = 64 * 1024;
  private static final int MINIMUM_PAGE_SIZE = 512;
  private static final int MAXIMUM_PAGE_SIZE = 1024 * 1024;
  private static final long MAXIMUM_CHUNK_SIZE = 1024 * 1024 * 1024;
  private static final long MINIMUM_CHUNK_SIZE = 1024 * 1024;
  private static final int INITIAL_TABLE_SIZE = 128;

  /**
   * @param cacheName the cache the area is for
   * @param maxBytesLocalOffHeap the cache's off-heap budget
   */
  public HeuristicConfiguration(String cacheName, long maxBytesLocalOffHeap) {
    // The cache name is not used. The whole budget is both the area and the one cache's share.
    this(maxBytesLocalOffHeap, maxBytesLocalOffHeap);
  }

  /**
   * @param maximumSize bytes of the whole area
   * @param cacheSize the share of one cache, from which its map is sized
   */
  protected HeuristicConfiguration(long maximumSize, long cacheSize) {
    // The minimum chunk never exceeds the maximum: a 512 kB budget gives 512 kB for both.
    super(maximumSize, chunkSize(maximumSize), Math.min(chunkSize(maximumSize), MINIMUM_CHUNK_SIZE), concurrency(cacheSize),
        INITIAL_TABLE_SIZE, pageSize(cacheSize));
  }

  private static long chunkSize(long maximumSize) {
    // The result is at least 1, so a zero budget still gives a positive chunk size.
    return Math.max(1, Math.min(maximumSize, MAXIMUM_CHUNK_SIZE));
  }

  private static int concurrency(long cacheSize) {
    long segments = Math.min(MAXIMUM_CONCURRENCY, Math.max(1, cacheSize / MINIMUM_SEGMENT_SIZE));
    // Rounded down to a power of two: 640 kB gives 10 segments, which becomes 8.
    return Integer.highestOneBit((int) segments);
  }

  private static int pageSize(long cacheSize) {
    // For 640 kB, the share per segment over 8 is 10240, which is rounded down to 8192.
    long page = Math.max(MINIMUM_PAGE_SIZE, Math.min(MAXIMUM_PAGE_SIZE, cacheSize / concurrency(cacheSize) / 8));
    return Integer.highestOneBit((int) page);
  }
}
