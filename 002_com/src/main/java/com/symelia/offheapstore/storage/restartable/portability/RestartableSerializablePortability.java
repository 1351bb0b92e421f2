/*
 * Replaces each class descriptor in Java serialization streams with an int number, and keeps the
 * serialized descriptor bytes under that number in a Descriptors map that a restart store
 * persists. Output streams look the descriptor up in numbers and fall back to register, which
 * reuses a stored number or adds a new one. Input streams read the number, then decode the stored
 * bytes once and cache the result in read. Both in-memory maps start empty in each JVM, while
 * descriptors is filled by the store's replay, so register compares bytes to find numbers given by
 * an earlier JVM.
 */
package com.symelia.offheapstore.storage.restartable.portability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.object.ObjectManagerStripe;
import com.symelia.frs.object.RestartableMap;
import com.symelia.frs.object.RestartableObject;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.util.ByteBufferInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Java serialization that writes each class descriptor as a number. The descriptors are kept under their numbers in
 * a map on a restart store, so that what was encoded before a restart still decodes once the store has replayed them.
 */
public class RestartableSerializablePortability<I> extends SerializablePortability implements RestartableObject<I, ByteBuffer, ByteBuffer> {

  /**
   * The persistent half: number to the serialized bytes of one descriptor.
   */
  private final Descriptors<I> descriptors;
  /**
   * Numbers of the descriptors of this JVM (descriptors compare by identity).
   */
  private final ConcurrentMap<ObjectStreamClass, Integer> numbers = new ConcurrentHashMap<ObjectStreamClass, Integer>();
  /**
   * Descriptors already decoded by input streams of this JVM, by number, so each stored entry is
   * deserialized only once here.
   */
  private final ConcurrentMap<Integer, ObjectStreamClass> read = new ConcurrentHashMap<Integer, ObjectStreamClass>();

  public RestartableSerializablePortability(I identifier, RestartStore<I, ByteBuffer, ByteBuffer> store, boolean synchronousWrites, ClassLoader loader) {
    super(loader);
    this.descriptors = new Descriptors<I>(identifier, store, synchronousWrites);
  }

  @Override
  public I getId() {
    return descriptors.getId();
  }

  @Override
  public ObjectManagerStripe<I, ByteBuffer, ByteBuffer> getObjectManagerStripe() {
    return descriptors.getObjectManagerStripe();
  }

  @Override
  public ObjectOutputStream getObjectOutputStream(OutputStream output) throws IOException {
    return new ObjectOutputStream(output) {
      @Override
      protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
        // Unsynchronized lookup; only a miss takes the lock in register.
        Integer number = numbers.get(desc);
        writeInt(number == null ? register(desc) : number);
      }
    };
  }

  @Override
  public ObjectInputStream getObjectInputStream(InputStream input) throws IOException {
    return new LoaderObjectInputStream(input) {
      @Override
      protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        int number = readInt();
        ObjectStreamClass desc = read.get(number);
        if (desc == null) {
          // The nested stream uses the standard descriptor format, matching how register wrote the
          // bytes; duplicate gives it its own position, so the stored buffer can be read again.
          desc = (ObjectStreamClass) new LoaderObjectInputStream(new ByteBufferInputStream(descriptors.get(number).duplicate())).readObject();
          read.put(number, desc);
        }
        return desc;
      }
    };
  }

  /**
   * A descriptor already stored (by an earlier JVM) keeps its number; a new one gets the next.
   */
  private synchronized int register(ObjectStreamClass desc) throws IOException {
    // A plain ObjectOutputStream is used, so the bytes have the standard format and can be
    // compared with bytes stored by another JVM.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bout);
    out.writeObject(desc);
    out.close();
    ByteBuffer bytes = ByteBuffer.wrap(bout.toByteArray());
    Integer number = null;
    for (Map.Entry<Integer, ByteBuffer> e : descriptors.entrySet()) {
      // ByteBuffer.equals compares the remaining bytes, so a match means an identical serialized
      // form.
      if (e.getValue().equals(bytes)) {
        number = e.getKey();
      }
    }
    if (number == null) {
      // Numbers run 0, 1, 2 and so on: with entries 0 and 1 stored, a new descriptor gets 2, and
      // the method's lock keeps two threads from taking the same number.
      number = descriptors.size();
      descriptors.put(number, bytes);
    }
    numbers.put(desc, number);
    return number;
  }

  private static class Descriptors<I> extends RestartableMap<Integer, ByteBuffer, I, ByteBuffer, ByteBuffer> {

    Descriptors(I identifier, RestartStore<I, ByteBuffer, ByteBuffer> store, boolean synchronousWrites) {
      super(identifier, store, synchronousWrites);
    }

    @Override
    protected ByteBuffer encodeKey(Integer key) {
      ByteBuffer buffer = ByteBuffer.allocate(4);
      // The absolute putInt leaves the position at 0, so all 4 bytes remain to be read.
      buffer.putInt(0, key);
      return buffer;
    }

    @Override
    protected ByteBuffer encodeValue(ByteBuffer value) {
      // The store gets its own view, so consuming it does not move the position of the buffer kept
      // in the map.
      return value.duplicate();
    }

    @Override
    protected Integer decodeKey(ByteBuffer rKey) {
      // The absolute read leaves the buffer's position where it was.
      return rKey.getInt(rKey.position());
    }

    @Override
    protected ByteBuffer decodeValue(ByteBuffer rValue) {
      return rValue;
    }

    @Override
    protected long keyByteSize(Integer key, ByteBuffer encodedKey) {
      return 4;
    }

    @Override
    protected long valueByteSize(ByteBuffer value, ByteBuffer encodedValue) {
      return encodedValue.remaining();
    }
  }
}
