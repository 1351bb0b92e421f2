package com.symelia.frs.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Provides builders to the ChunkSource to create the buffers.
 */
public interface BufferBuilder {
  
  /**
   * 
   * @param channel the channel to which the buffer is attached
   * @param buffer the buffer to wrap
   * @return the FileBuffer
   */
  FileBuffer createBuffer(FileChannel channel, ByteBuffer buffer) throws IOException;
  
}
