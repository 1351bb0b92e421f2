package com.symelia.offheapstore.buffersource;

import java.nio.ByteBuffer;

/**
 * Interface describing a buffer provider.
 */
public interface BufferSource {

  /**
   * Allocate a buffer of the indicated capacity.
   * @param capacity size of the requested buffer
   * @return new buffer
   */
  ByteBuffer allocateBuffer(int capacity);
}
