package com.symelia.frs.io;

import com.symelia.frs.Snapshot;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Durable chunk log; write assigns LSNs, and clean and the minimum marker govern which chunks may
 * be discarded.
 */
public interface IOManager extends Closeable {
  
  /**
   * Symbolic seek positions; END is -1 rather than a real offset.
   */
  enum Seek {
    BEGINNING(0),
    END(-1);
    
    private long value;
    
    private Seek(long value) {
      this.value = value;
    }
    
    public long getValue() {
      return value;
    }
  }

  /**
   * Append the buffer onto the chunkSource and assign
   * it the provided LSN.
   * 
   * @param chunk the chunk to append
   * @param lsn the LSN to associate to the chunk
   * @return the completed LSN for the chunk
   */
  public long write(Chunk chunk, long lsn) throws IOException;

  /**
   * Seals the segment being written, so later writes go to a new segment.
   */
  public void closeCurrentSegment() throws IOException;
  /**
   * Sets the lowest LSN to mark the minimum allowed position for the
   * end of the chunkSource. This will prevent garbage collection of
   * the IOManager.
   * 
   * @param lsn the lowest lsn to keep
   */
  public void setMinimumMarker(long lsn) throws IOException;

  /**
   * Returns the minimum marker for the current chunk
   * 
   * @return minimum LSN marked
   */
  public long getMinimumMarker() throws IOException;
  
  /**
   * Return the current marker
   * 
   * @return current LSN for the tail of the last chunk
   */
  public long getCurrentMarker() throws IOException;

  /**
   * Read a single chunk
   * 
   * @param direction the direction to read the fragments
   * @return the next chunk if one exists, null if no more exists
   */
  public Chunk read(Direction direction) throws IOException;

  /**
   * Seeks to the position.
   * 
   * @param position the position to position to
   * @return the sealed lsn found at the position
   * @throws IOException
   */
  public long seek(long position) throws IOException;  

  /**
   * Force all operations to storage
   */
  void sync() throws IOException;

  /**
   * Cleans all chunks that are at or lower than the LSN provided.
   * 
   * @param lsn the max LSN to clean
   * @return a future for the clean operation
   */
  Future<Void> clean(long lsn) throws IOException;
  
  /**
   * Gets the statistics
   * 
   * @return the statistics snapshot for this IOManager
   */
  IOStatistics getStatistics()  throws IOException; 

  /**
   * A point-in-time set of files; it is closed to release them for cleaning.
   */
  Snapshot snapshot();
}
