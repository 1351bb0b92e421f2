package com.symelia.offheapstore.concurrent;

import com.symelia.offheapstore.MapInternals;

import java.util.List;

/**
 * Internals for when the map is a concurrent map
 */
public interface ConcurrentMapInternals extends MapInternals {

  /**
   * Get the per-segment internals.
   * @return The internals for each segment
   */
    List<MapInternals> getSegmentInternals();

}
