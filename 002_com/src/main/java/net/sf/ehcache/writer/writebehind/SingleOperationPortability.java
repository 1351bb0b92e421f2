/*
 * Converts write-behind operations to and from byte buffers for the restartable queue. Each
 * encoding starts with a one-byte type tag and the operation's creation time as a long. Deletes
 * follow this with the serialized key, and writes, as well as deletes that carry an element, with
 * the encoded element. Keys go through the supplied serializable portability, and elements through
 * an element portability built from it and the cache configuration. Decode reads back the same
 * layout in the same order.
 */
package net.sf.ehcache.writer.writebehind;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.writer.writebehind.operations.DeleteOperation;
import net.sf.ehcache.writer.writebehind.operations.SingleOperation;
import net.sf.ehcache.writer.writebehind.operations.WriteOperation;

public class SingleOperationPortability implements Portability<SingleOperation> {

  private final SerializablePortability serializablePortability;
  private final EhcacheElementPortability elementPortability;

  /**
   * Type tags written as the first byte; decode switches on them, so the existing values must stay
   * unchanged for stored data to decode.
   */
  private static final byte DELETE_WITH_ELEMENT = 0;
  private static final byte DELETE_WITHOUT_ELEMENT = 1;
  private static final byte WRITE = 2;


  /**
   * Nine bytes in front of every payload: the tag and the creation time.
   */
  private static final int SINGLE_OPERATION_HEADER_SIZE =
      1 +  /* type byte */
      8 /* timestamp long */;


  public SingleOperationPortability(CacheConfiguration config, SerializablePortability serializablePortability) {
    this.serializablePortability = serializablePortability;
    this.elementPortability = new EhcacheElementPortability(serializablePortability, config);
  }

  @Override
  public ByteBuffer encode(SingleOperation object) {
    if (object instanceof DeleteOperation) {
      DeleteOperation deleteOperation = (DeleteOperation) object;
      ByteBuffer keyBuffer = serializablePortability.encode((Serializable) deleteOperation.getKey());
      // A delete whose entry holds no element is stored without one and comes back as an entry
      // with a null element.
      if (deleteOperation.getEntry().getElement() != null) {
        ByteBuffer elementBuffer = elementPortability.encode(deleteOperation.getEntry().getElement());
        ByteBuffer encoded = ByteBuffer.allocate(SINGLE_OPERATION_HEADER_SIZE + keyBuffer.remaining()
                                                  + elementBuffer.remaining());
        encoded.put(DELETE_WITH_ELEMENT);
        encoded.putLong(deleteOperation.getCreationTime());
        encoded.put(keyBuffer);
        encoded.put(elementBuffer);
        // Flipping sets the limit to the bytes written and the position back to zero, so the
        // caller reads the whole encoding from the start.
        encoded.flip();
        return encoded;
      } else {
        ByteBuffer encoded = ByteBuffer.allocate(SINGLE_OPERATION_HEADER_SIZE + keyBuffer.remaining());
        encoded.put(DELETE_WITHOUT_ELEMENT);
        encoded.putLong(deleteOperation.getCreationTime());
        encoded.put(keyBuffer);
        encoded.flip();
        return encoded;
      }
    } else if (object instanceof WriteOperation) {
      ByteBuffer elementBuffer = elementPortability.encode(((WriteOperation) object).getElement());
      ByteBuffer encoded = ByteBuffer.allocate(SINGLE_OPERATION_HEADER_SIZE + elementBuffer.remaining());
      encoded.put(WRITE);
      encoded.putLong(object.getCreationTime());
      encoded.put(elementBuffer);
      encoded.flip();
      return encoded;
    }
    throw new IllegalArgumentException("Unknown SingleOperation type " + object);
  }

  @Override
  public SingleOperation decode(ByteBuffer buffer) {
    // Reading from a read-only duplicate leaves the caller's buffer position unchanged and cannot
    // write into it.
    ByteBuffer readOnly = buffer.asReadOnlyBuffer();
    byte type = readOnly.get();
    long creationTime = readOnly.getLong();
    switch (type) {
      case DELETE_WITH_ELEMENT: {
        // Key and element are read from the same buffer in turn, so the element is decoded from
        // wherever key decoding leaves the position.
        Object key = serializablePortability.decode(readOnly);
        Element e = elementPortability.decode(readOnly);
        return new DeleteOperation(new CacheEntry(key, e), creationTime);
      }
      case DELETE_WITHOUT_ELEMENT: {
        Object key = serializablePortability.decode(readOnly);
        return new DeleteOperation(new CacheEntry(key, null), creationTime);
      }
      case WRITE: {
        Element e = elementPortability.decode(readOnly);
        return new WriteOperation(e, creationTime);
      }
      default:
        throw new IllegalArgumentException("Unknown SingleOperation type " + type);
    }

  }

  @Override
  public boolean equals(Object object, ByteBuffer buffer) {
    return decode(buffer).equals(object);
  }
}
