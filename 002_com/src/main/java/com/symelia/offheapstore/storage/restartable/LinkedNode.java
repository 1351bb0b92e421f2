package com.symelia.offheapstore.storage.restartable;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.WriteContext;

import java.nio.ByteBuffer;

/**
 * A value as the restartable storage engine keeps it: the LSN of the log record that wrote it, the encodings of its
 * neighbours in its segment's LSN-ordered list (-1 where there is none), its metadata, then the value's bytes. A node
 * read back from the storage engine writes its LSN and links in place.
 */
public class LinkedNode<T> {

  /**
   * Offsets in the node form: LSN, previous and next are 8 bytes each, metadata is 4 bytes, and
   * the value bytes start at 28.
   */
  static final int LSN = 0;
  static final int PREVIOUS = 8;
  static final int NEXT = 16;
  static final int METADATA = 24;
  static final int HEADER = 28;

  private final Portability<T> portability;
  private final ByteBuffer valueBuffer;
  private final WriteContext context;
  private final int metadata;
  private T value;
  private long lsn = -1;
  private long previous = -1;
  private long next = -1;

  /**
   * A node to store: no LSN and no neighbours yet.
   */
  public LinkedNode(T value, int metadata) {
    this.value = value;
    this.metadata = metadata;
    // A node built from a value has no portability, buffer or context, so its setters and
    // getValueBuffer cannot be used. getValue works because the value is already set.
    this.portability = null;
    this.valueBuffer = null;
    this.context = null;
  }

  LinkedNode(ByteBuffer buffer, Portability<T> portability, WriteContext context) {
    int start = buffer.position();
    // Absolute reads, so the buffer's position is not moved. Offsets are taken from that position.
    this.lsn = buffer.getLong(start + LSN);
    this.previous = buffer.getLong(start + PREVIOUS);
    this.next = buffer.getLong(start + NEXT);
    this.metadata = buffer.getInt(start + METADATA);
    ByteBuffer slice = buffer.duplicate();
    slice.position(start + HEADER);
    this.valueBuffer = slice.slice();
    this.portability = portability;
    this.context = context;
  }

  /**
   * The portable form of a node: the header, then {@code binaryValue}'s remaining bytes.
   */
  static ByteBuffer encode(ByteBuffer binaryValue, long lsn, long previous, long next, int metadata) {
    ByteBuffer buffer = ByteBuffer.allocate(HEADER + binaryValue.remaining());
    // A duplicate is written so binaryValue's own position stays where it was. flip then makes the
    // buffer readable from 0.
    buffer.putLong(lsn).putLong(previous).putLong(next).putInt(metadata).put(binaryValue.duplicate());
    buffer.flip();
    return buffer;
  }

  public T getValue() {
    if (value == null) {
      // Decoded once and kept. A duplicate is decoded so valueBuffer's position stays at 0.
      value = portability.decode(valueBuffer.duplicate());
    }
    return value;
  }

  /**
   * The value's bytes, for a node read back.
   */
  public ByteBuffer getValueBuffer() {
    return valueBuffer.duplicate();
  }

  public int getMetadata() {
    return metadata;
  }

  public long getLsn() {
    return lsn;
  }

  public long getPrevious() {
    return previous;
  }

  public long getNext() {
    return next;
  }

  public void setLsn(long lsn) {
    // The field is updated first, then the same long is written into the stored node through the
    // context.
    this.lsn = lsn;
    context.setLong(LSN, lsn);
  }

  public void setPrevious(long previous) {
    this.previous = previous;
    context.setLong(PREVIOUS, previous);
  }

  public void setNext(long next) {
    this.next = next;
    context.setLong(NEXT, next);
  }
}
