package com.symelia.search;

/**
 * Settings of a {@link LuceneIndexManager}.
 */
public class Configuration {

  private final int maxConcurrentQueries;
  private final boolean offHeapDirectory;
  private final boolean ramDirectory;
  private final boolean commitThread;
  private final int offHeapFsBlockSize;
  /**
   * Applied through the static BooleanQuery setting, so it holds JVM-wide and the last manager
   * built sets it.
   */
  private int maxClauseCount = 1024;
  /**
   * Values of 0 or below keep Lucene's defaults, here and for the RAM buffer.
   */
  private int maxMergeThreadCount = -1;
  private int maxRamBufferSize = -1;

  /**
   * The index of a cache is not split: indexesPerCache is not applied. An off-heap index keeps its
   * files in pages of offHeapFsBlockSize bytes each; offHeapFsConcurrency and offHeapFsPageSize are
   * not applied.
   */
  public Configuration(int indexesPerCache, int maxConcurrentQueries, boolean offHeapDirectory, boolean ramDirectory,
                       boolean commitThread, int offHeapFsConcurrency, int offHeapFsBlockSize, int offHeapFsPageSize) {
    this.maxConcurrentQueries = maxConcurrentQueries;
    // Either flag keeps indexes off disk; pages are used only when this one is set and a page
    // source is given, else the heap.
    this.offHeapDirectory = offHeapDirectory;
    this.ramDirectory = ramDirectory;
    this.commitThread = commitThread;
    this.offHeapFsBlockSize = offHeapFsBlockSize;
  }

  /**
   * Not applied by this index.
   */
  public void setDoAccessChecks(boolean doAccessChecks) {
  }

  /**
   * Not applied: stored fields keep the codec's default compression.
   */
  public void setDisableStoredFieldCompression(boolean disable) {
  }

  public void setMaxClauseCount(int maxClauseCount) {
    this.maxClauseCount = maxClauseCount;
  }

  public void setMaxMergeThreadCount(int maxMergeThreadCount) {
    this.maxMergeThreadCount = maxMergeThreadCount;
  }

  /**
   * @param maxRamBufferSize megabytes each index buffers before it flushes
   */
  public void setMaxRamBufferSize(int maxRamBufferSize) {
    this.maxRamBufferSize = maxRamBufferSize;
  }

  int getMaxConcurrentQueries() {
    return maxConcurrentQueries;
  }

  /**
   * True when the indexes live in memory (RAM or off-heap pages) and nothing is kept on disk.
   */
  boolean isInMemory() {
    return offHeapDirectory || ramDirectory;
  }

  boolean isOffHeapDirectory() {
    return offHeapDirectory;
  }

  int getOffHeapFsBlockSize() {
    return offHeapFsBlockSize;
  }

  boolean isCommitThread() {
    return commitThread;
  }

  int getMaxClauseCount() {
    return maxClauseCount;
  }

  int getMaxMergeThreadCount() {
    return maxMergeThreadCount;
  }

  int getMaxRamBufferSize() {
    return maxRamBufferSize;
  }
}
