package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Abstract class to ease implementation of EhCache-specific portability needs. Uses {@link SerializablePortability} to handle
 * regular serialized objects.
 */
public abstract class AbstractEhcachePortability {

  /** Byte code defining payload is an Integer instance  */
  private static final byte OBJECT_TYPE_INTEGER      = 1;
  /** Byte code defining payload is an Long instance  */
  private static final byte OBJECT_TYPE_LONG         = 2;
  /** Byte code defining payload is an String instance  */
  private static final byte OBJECT_TYPE_STRING       = 3;
  /** Byte code defining payload is an byte[] instance  */
  private static final byte OBJECT_TYPE_BYTE_ARRAY   = 4;
  /** Byte code defining payload is Serialiazble */
  private static final byte OBJECT_TYPE_SERIALIZABLES = 5;

  /** {@link SerializablePortability} instance to manage any object that requires raw serialization */
  protected final SerializablePortability       serializablePortability;

  /**
   * Default constructor
   * 
   * @param delegate
   */
  public AbstractEhcachePortability(SerializablePortability delegate) {
    this.serializablePortability = delegate;
  }

  /**
   * Writes objects to a {@link DataOutputStream}.
   * 
   * @param output
   * @param objects
   * @throws IOException
   */
  protected void writeObjects(DataOutputStream output, Serializable... objects) throws IOException {
    // Each object is written as a one-byte type tag and then its payload; readObjects must see the
    // same tags in the same order, so new tags need matching cases on both sides.
    for (int i = 0; i < objects.length; i++) {
      Serializable object = objects[i];
      if (object instanceof Integer) {
        output.writeByte(OBJECT_TYPE_INTEGER);
        output.writeInt((Integer) object);
      } else if (object instanceof Long) {
        output.writeByte(OBJECT_TYPE_LONG);
        output.writeLong((Long) object);
      } else if (object instanceof String && canBeUtfString((String) object)) {
        output.writeByte(OBJECT_TYPE_STRING);
        output.writeUTF((String) object);
      } else if (object instanceof byte[]) {
        output.writeByte(OBJECT_TYPE_BYTE_ARRAY);
        output.writeInt(((byte[]) object).length);
        output.write(((byte[]) object));
      } else {
        // Consecutive objects that need serialization share one tag, one count byte and one object
        // stream, which keeps the per-object stream overhead down.
        output.writeByte(OBJECT_TYPE_SERIALIZABLES);
        
        int offset = i;
        while (i + 1 < objects.length) {
          Serializable next = objects[i + 1];
          // The run ends at a type that has its own tag; long Strings still end the run, and are
          // then handled by the serialization branch on the next pass.
          if (next instanceof Integer || next instanceof Long || next instanceof String || next instanceof byte[]) {
            break;
          } else {
            i++;
          }
        }
        
        int count = i - offset + 1;
        // The count goes out as one byte, so a single run above 127 objects would be read back as
        // a negative number.
        output.writeByte(count);
        writeSerializables(output, objects, offset, count);
      }
    }
  }

  /**
   * Read desired count of objects from a {@link DataInputStream}.
   * 
   * @param input
   * @param count
   * @return
   * @throws IOException
   * @throws ClassNotFoundException
   */
  protected Serializable[] readObjects(DataInputStream input, int count) throws IOException, ClassNotFoundException {
    Serializable[] objects = new Serializable[count];
    int i = 0;
    while (i < objects.length) {
      byte type = input.readByte();
      switch (type) {
        case OBJECT_TYPE_INTEGER:
          objects[i++] = input.readInt();
          break;
        case OBJECT_TYPE_LONG:
          objects[i++] = input.readLong();
          break;
        case OBJECT_TYPE_STRING:
          objects[i++] = input.readUTF();
          break;
        case OBJECT_TYPE_BYTE_ARRAY:
          // The length prefix is trusted as written; a corrupt value can ask for a very large or
          // negative array size.
          byte[] result = new byte[input.readInt()];
          input.readFully(result);
          objects[i++] = result;
          break;
        case OBJECT_TYPE_SERIALIZABLES:
          // The count is read with readByte, so it is signed and must match the byte written by
          // writeObjects.
          int n = input.readByte();
          readSerializables(input, objects, i, n);
          i+=n;
          break;
        default:
          throw new IOException("Unknown payload object type " + type);
      }
    }
    return objects;
  }

  /**
   * Utility class to encode a variable number of {@link Serializable} objects.
   * 
   * @param output
   * @param objects
   * @throws IOException
   */
  private void writeSerializables(DataOutputStream output, Serializable[] objects, int offset, int count) throws IOException {
    ObjectOutputStream oout = serializablePortability.getObjectOutputStream(output);
    try {
      for (int i = offset; i<offset+count; i++) {
        oout.writeObject(objects[i]);
      }
    } finally {
      // Flushing in finally pushes buffered serialized bytes into the data stream before any
      // following tags are written.
      oout.flush();
    }
  }

  /**
   * Utility class to decode a variable number of {@link Serializable} objects.
   * 
   * @param input
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void readSerializables(DataInputStream input, Serializable[] objects, int offset, int count) throws IOException, ClassNotFoundException {
    ObjectInputStream oin = serializablePortability.getObjectInputStream(input);
    for (int i = offset; i<offset+count; i++) {
      objects[i] = (Serializable) oin.readObject();
    }
  }

  /**
   * Simple method to determine if a String instance can be nativly handled by a {@link java.io.DataOutput} or if it must be handled as
   * serialized data.
   * 
   * @param string
   * @return
   */
  private static boolean canBeUtfString(String string) {
    // Each char takes at most 3 bytes in modified UTF-8, so up to 10922 chars the string always
    // fits and no scan is needed; for example, 10922 * 3 = 32766.
    if (string.length() * 3 <= 32767) {
      return true;
    }
    int size = 0;
    for (int i = 0; i < string.length(); i++) {
      int c = string.charAt(i);
      // This mirrors the sizing in DataOutputStream.writeUTF: NUL and chars up to 0x7FF take 2
      // bytes, higher chars take 3.
      if ((c >= 0x01) && (c <= 0x7F)) {
        size++;
      } else if ((c == 0x00) || ((c >= 0x80) && (c <= 0x07FF))) {
        size += 2;
      } else if ((c >= 0x0800) && (c <= 0xFFFF)) {
        size += 3;
      } else {
        throw new AssertionError();
      }

      // The scan returns as soon as the running total passes the 65535-byte limit, so the whole
      // string need not be walked.
      if (size > 65535) {
        return false;
      }
    }

    return true;
  }

}
