/*
 * Each request is met with a new direct buffer of exactly the requested capacity, outside the Java
 * heap.
 */
package com.symelia.offheapstore.buffersource;

import java.nio.ByteBuffer;

/**
 * Hands out direct (off-heap) buffers.
 */
public class OffHeapBufferSource implements BufferSource {

  @Override
  public ByteBuffer allocateBuffer(int capacity) {
    return ByteBuffer.allocateDirect(capacity);
  }
}
