package com.symelia.offheapstore;

/**
 * Metadata bit definitions that may be ORed into the map and segment
 * put(K, V, int) methods.
 */
public final class Metadata {

  /**
   * A hint to cache maps that the underlying storage actively tracks cache
   * hits and may rely on being notified of such hits to keep the mapping
   * around.  Including this in the metadata argument on put and get calls
   * will cause the storage to be notified of this hit if applicable.  This
   * constant will not have any effect on non-tracking maps.
   */
  public static final int PINNED = 1 << 30;

  /**
   * Holds constants only and is never instantiated.
   */
  private Metadata() {
  }
}
