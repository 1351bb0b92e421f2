package com.symelia.offheapstore;

/**
 * Size and memory figures of a map.
 */
public interface MapInternals {

  /**
   * @return number of mappings
   */
  long getSize();

  /**
   * @return bytes in use by mappings
   */
  long getOccupiedMemory();

  /**
   * @return bytes taken from the page sources, used or not
   */
  long getAllocatedMemory();
}
