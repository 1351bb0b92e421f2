/*
 * Converts write-behind operations to byte buffers and back for storage. Each record is one type
 * byte, an eight-byte creation time, then a payload: for a delete, the serialized key optionally
 * followed by the element; for a write, only the element. Keys use the serializable portability
 * and elements use an element portability built from the cache configuration. decode reads the
 * fields in the same order that encode writes them.
 */
package net.sf.ehcache.writer.writebehind;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.writer.writebehind.operations.DeleteOperation;
import net.sf.ehcache.writer.writebehind.operations.SingleOperation;
import net.sf.ehcache.writer.writebehind.operations.WriteOperation;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

/**
 * The Portability to turn SingleOperations on-heap and off-heap
 */
public class SingleOperationPortability implements Portability<SingleOperation> {

  /**
   * Type tags stored as the first byte of every record; decode switches on them, so already stored
   * records depend on these values staying the same.
   */
  private static final byte DELETE_WITH_ELEMENT = 0;
  private static final byte DELETE_WITHOUT_ELEMENT = 1;
  private static final byte WRITE = 2;

  /**
   * Byte.SIZE / Byte.SIZE + Long.SIZE / Byte.SIZE = 1 + 8 = 9 bytes, one for the type tag and
   * eight for the creation time.
   */
  private static final int SINGLE_OPERATION_HEADER_SIZE = Byte.SIZE / Byte.SIZE + Long.SIZE / Byte.SIZE;

  private final SerializablePortability serializablePortability;
  private final EhcacheElementPortability elementPortability;

  /**
   * Constructs a portability instance for the system using the provided cache configuration.
   *
   * @param cacheConfiguration the cache configuration to use
   * @param serializablePortability a serializable portability instance to use for serializable objects
   */
  public SingleOperationPortability(final CacheConfiguration cacheConfiguration,
                                    final SerializablePortability serializablePortability) {
    this.serializablePortability = serializablePortability;
    this.elementPortability = new EhcacheElementPortability(serializablePortability, cacheConfiguration);
  }

  @Override
  public ByteBuffer encode(final SingleOperation object) {
    if (object instanceof DeleteOperation) {
      DeleteOperation deleteOperation = (DeleteOperation) object;
      // The key must be Serializable, or this cast throws ClassCastException.
      ByteBuffer keyBuffer = this.serializablePortability.encode((Serializable) deleteOperation.getKey());
      if (deleteOperation.getEntry().getElement() != null) {
        ByteBuffer elementBuffer = this.elementPortability.encode(deleteOperation.getEntry().getElement());
        // For example, a 20-byte key and a 100-byte element give a buffer of 20 + 100 + 9 = 129
        // bytes.
        ByteBuffer encoded = ByteBuffer.allocate(keyBuffer.remaining() + elementBuffer.remaining() + SINGLE_OPERATION_HEADER_SIZE);
        encoded.put(DELETE_WITH_ELEMENT);
        encoded.putLong(deleteOperation.getCreationTime());
        encoded.put(keyBuffer);
        encoded.put(elementBuffer);
        // flip sets the limit to the bytes written and the position to zero, so the caller sees
        // the whole record.
        encoded.flip();
        return encoded;
      } else {
        ByteBuffer encoded = ByteBuffer.allocate(keyBuffer.remaining() + SINGLE_OPERATION_HEADER_SIZE);
        encoded.put(DELETE_WITHOUT_ELEMENT);
        encoded.putLong(deleteOperation.getCreationTime());
        encoded.put(keyBuffer);
        encoded.flip();
        return encoded;
      }
    } else if (object instanceof WriteOperation) {
      ByteBuffer elementBuffer = this.elementPortability.encode(((WriteOperation) object).getElement());
      ByteBuffer encoded = ByteBuffer.allocate(elementBuffer.remaining() + SINGLE_OPERATION_HEADER_SIZE);
      encoded.put(WRITE);
      encoded.putLong(object.getCreationTime());
      encoded.put(elementBuffer);
      encoded.flip();
      return encoded;
    } else {
      // Only DeleteOperation and WriteOperation can be stored; any other operation type is
      // rejected.
      throw new IllegalArgumentException("Unknown SingleOperation type " + object);
    }
  }

  @Override
  public SingleOperation decode(final ByteBuffer buffer) {
    // A read-only view has its own position, so the gets below do not move the caller's buffer.
    ByteBuffer readOnly = buffer.asReadOnlyBuffer();
    byte type = readOnly.get();
    long creationTime = readOnly.getLong();
    switch (type) {
      case DELETE_WITH_ELEMENT:
        Object key = this.serializablePortability.decode(readOnly);
        // The element is read from the same view right after the key, so decoding the key must
        // leave the position at the first byte after the key.
        Element e = this.elementPortability.decode(readOnly);
        return new DeleteOperation(new CacheEntry(key, e), creationTime);
      case DELETE_WITHOUT_ELEMENT:
        return new DeleteOperation(new CacheEntry(this.serializablePortability.decode(readOnly), null), creationTime);
      case WRITE:
        return new WriteOperation(this.elementPortability.decode(readOnly), creationTime);
      default:
        throw new IllegalArgumentException("Unknown SingleOperation type " + type);
    }
  }

  @Override
  public boolean equals(final Object object, final ByteBuffer buffer) {
    // Matching decodes the whole buffer into a new operation and compares it with the given object
    // using that operation's equals.
    return decode(buffer).equals(object);
  }
}
