package com.symelia.offheapstore.util;

/**
 * Units of memory size.
 */
public enum MemoryUnit {
  BYTES(1L),
  KILOBYTES(1024L);

  private final long bytes;

  MemoryUnit(long bytes) {
    this.bytes = bytes;
  }

  /**
   * Converts an amount of this unit to bytes.
   */
  public long toBytes(long amount) {
    // The product is not range-checked; past Long.MAX_VALUE it wraps.
    return amount * bytes;
  }
}
