package com.symelia.frs.io.nio;

import com.symelia.frs.io.Chunk;
import com.symelia.frs.io.Direction;

import java.io.IOException;

/**
 * This base class describes the interface the Segment implementation will
 * depend upon to execute the read-back of a set of chunks. The inspection
 * may be different depending upon how the log was sealed or if it was 
 * ever sealed at all.
 */
public interface ReadbackStrategy {
  
  /**
   * Returns the next chunk in the given direction.
   */
  public Chunk iterate(Direction dir) throws IOException;

  /**
   * Tells whether another chunk exists in that direction.
   */
  public boolean hasMore(Direction dir) throws IOException;

  /**
   * Reports whether the readback found the log in a consistent state.
   */
  public boolean isConsistent();
}
