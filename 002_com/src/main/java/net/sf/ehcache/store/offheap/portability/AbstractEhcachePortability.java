package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Writes values as one tag byte plus payload; integers, longs, short-enough strings and byte
 * arrays skip Java serialization.
 */
public abstract class AbstractEhcachePortability {

  private static final byte OBJECT_TYPE_INTEGER = 1;
  private static final byte OBJECT_TYPE_LONG = 2;
  private static final byte OBJECT_TYPE_STRING = 3;
  private static final byte OBJECT_TYPE_BYTE_ARRAY = 4;
  private static final byte OBJECT_TYPE_SERIALIZABLES = 5;

  protected final SerializablePortability serializablePortability;

  public AbstractEhcachePortability(SerializablePortability delegate) {
    this.serializablePortability = delegate;
  }

  protected void writeObjects(DataOutputStream output, Serializable ... objects) throws IOException {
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
        output.write((byte[]) object);
      } else {
        // A serializable tag is followed by a count byte and then one object stream for the whole
        // run of values.
        output.writeByte(OBJECT_TYPE_SERIALIZABLES);
        /*
         * Group consecutive serializable values so they are written through
         * a single ObjectOutputStream.
         */
        int offset = i;
        while (i + 1 < objects.length) {
          Serializable next = objects[i + 1];
          // Any String ends the run, even one too long for writeUTF; that string then starts a new
          // serializable run of its own.
          if (next instanceof Integer
                  || next instanceof Long
                  || next instanceof String
                  || next instanceof byte[]) {
            break;
          } else {
            i++;
          }
        }
        int count = (i - offset) + 1;
        // Only the low byte is written, so a run longer than 127 reads back as negative and longer
        // than 255 wraps around.
        output.writeByte(count);
        writeSerializables(output, objects, offset, count);
      }
    }
  }

  protected Serializable[] readObjects(DataInputStream input, int count) throws IOException, ClassNotFoundException {
    final Serializable[] objects = new Serializable[count];

    for (int i = 0; i < objects.length;) {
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
          byte[] result = new byte[input.readInt()];
          input.readFully(result);
          objects[i++] = result;
          break;
        case OBJECT_TYPE_SERIALIZABLES:
          // Caps the run at the slots left, so a stored count larger than requested cannot overrun
          // the array.
          int n = Math.min(objects.length - i, input.readByte());
          readSerializables(input, objects, i, n);
          i += n;
          break;
        default:
          throw new IOException("Unknown payload object type " + type);
      }
    }

    return objects;
  }

  /**
   * Serialize a series of objects to the given output stream.
   * @param output the output
   * @param objects objects to serialize
   * @param offset the start offset in the objects array
   * @param count number of objects to serialize
   * @throws IOException
   */
  private void writeSerializables(DataOutputStream output, Serializable[] objects, int offset, int count) throws IOException {
    // One object stream per run, and the reader likewise opens one per run, so their stream
    // headers stay matched.
    ObjectOutputStream oout = serializablePortability.getObjectOutputStream(output);
    try {
      for (int i = offset; i < offset + count; i++) {
        oout.writeObject(objects[i]);
      }
    } finally {
      /*
       * Flush rather than close so the backing stream stays open.
       */
      oout.flush();
    }
  }

  /**
   * Deserialize a series of objects from the given input stream.
   * @param input the input
   * @param objects array to hold the objects deserialized
   * @param offset offset into the objects array to start storing results
   * @param count number of objects to deserialize
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void readSerializables(DataInputStream input, Serializable[] objects, int offset, int count) throws IOException, ClassNotFoundException {
    ObjectInputStream oin = serializablePortability.getObjectInputStream(input);
    for (int i = offset; i < offset + count; i++) {
      objects[i] = (Serializable) oin.readObject();
    }
  }

  /**
   * True if {@link java.io.DataOutput#writeUTF(String)} can handle the
   * incoming string.
   * @param string the string to check
   * @return true if the encoded string fits the writeUTF length limit
   */
  private static boolean canBeUtfString(final String string) {
    // writeUTF limits its encoded length to 65535 bytes; at most 3 bytes per char, any string up
    // to 10922 chars fits.
    if ((string.length() * 3) <= 32767) {
      // short string are always OK
      return true;
    } else {
      int size = 0;
      for (int i = 0; i < string.length(); i++) {
        int c = string.charAt(i);
        if ((c >= 0x0001) && (c <= 0x007F)) {
          size++;
        } else if ((c == 0) || ((c >= 0x0080) && (c <= 0x07FF))) {
          size += 2;
        } else if ((c >= 0x0800) && (c <= 0xFFFF)) {
          size += 3;
        } else {
          throw new AssertionError();
        }
        // Stops counting as soon as the limit is passed, so very long strings are not scanned to
        // the end.
        if (size > 65535) {
          return false;
        }
      }
      return true;
    }
  }

}
