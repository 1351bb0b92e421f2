package com.symelia.offheapstore.paging;

import java.nio.ByteBuffer;

/**
 * A slice of memory handed out by a {@link PageSource}.
 */
public class Page {

  private final ByteBuffer buffer;
  private final int index;
  private final int address;

  /**
   * @param buffer the page's memory
   * @param index the source's chunk that holds the page
   * @param address the page's offset in that chunk
   */
  public Page(ByteBuffer buffer, int index, int address) {
    this.buffer = buffer;
    this.index = index;
    this.address = address;
  }

  public ByteBuffer asByteBuffer() {
    return buffer;
  }

  /**
   * This is the buffer's capacity. It can be less than the span the source reserved, since sources
   * may round sizes up.
   */
  public int size() {
    return buffer.capacity();
  }

  public int index() {
    return index;
  }

  public int address() {
    return address;
  }
}
