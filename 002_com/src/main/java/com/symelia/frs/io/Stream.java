package com.symelia.frs.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Ordered sequence of chunks split into segments, addressed by LSN.
 */
public interface Stream extends Iterable<Chunk>, Closeable {
  /**
   * Positions later reads; the value follows the IOManager.Seek convention.
   */
  void seek(long position) throws IOException;
  
  /**
   * Returns the next chunk in the given direction.
   */
  Chunk read(Direction direction) throws IOException;
  /**
   * Appends the provided <code>byteBuffer</code> to the chunk stream,
   * incrementing the LSN by the data and assigning the new range of
   * LSNs. The range may be as small as a single LSN when no data
   * is provided.
   * 
   * @param chunk the buffer to append, may be an empty buffer where
   * no data exists, but can never be null.
   * @param lsn the LSN to apply
   * @return the total current size of the Segment in LSN ticks
   */
  long append(Chunk chunk, long lsn) throws IOException;
  
  /**
   * Force the current segment to be closed. If the Segment is flushed
   * no new data may be appended to it and a new Segment will be activated
   * for future write operations.
   * 
   * @throws IOException
   */
  void closeCurrentSegment() throws IOException;
  
  /**
   * Gets the streamId that is the root of this Stream.
   * 
   * @return the stream id
   */
  UUID getStreamId();

  /**
   * Forces syncing to storage
   * 
   * @return the marker of the data last synced to storage.
   * @throws java.io.IOException
   */
  long sync() throws IOException;
}
