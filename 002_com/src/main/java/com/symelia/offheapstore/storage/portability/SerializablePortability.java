package com.symelia.offheapstore.storage.portability;

import com.symelia.offheapstore.util.ByteBufferInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Encodes objects with Java serialization; classes are resolved with the given class loader.
 */
public class SerializablePortability implements Portability<Serializable> {

  protected final ClassLoader loader;

  public SerializablePortability(ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public ByteBuffer encode(Serializable instance) {
    // Each encode writes a whole stream with its own header, so each record decodes on its own.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      ObjectOutputStream out = getObjectOutputStream(bout);
      try {
        out.writeObject(instance);
      } finally {
        // Closing flushes the object stream's buffered bytes into bout, which must happen before
        // toByteArray reads them.
        out.close();
      }
    } catch (IOException e) {
      // A field that cannot be serialized raises NotSerializableException, an IOException, and is
      // reported here as a bad argument.
      throw new IllegalArgumentException("Cannot serialize " + instance, e);
    }
    return ByteBuffer.wrap(bout.toByteArray());
  }

  @Override
  public Serializable decode(ByteBuffer buffer) {
    try {
      return (Serializable) getObjectInputStream(new ByteBufferInputStream(buffer)).readObject();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot deserialize", e);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Cannot deserialize", e);
    }
  }

  @Override
  public boolean equals(Object instance, ByteBuffer binary) {
    // Decodes the stored bytes on every call and compares by the instance's equals.
    return instance.equals(decode(binary));
  }

  /**
   * @return a new object stream, with its own header, writing to {@code output}
   */
  public ObjectOutputStream getObjectOutputStream(OutputStream output) throws IOException {
    return new ObjectOutputStream(output);
  }

  /**
   * @return a new object stream reading from {@code input} what {@link #getObjectOutputStream} wrote
   */
  public ObjectInputStream getObjectInputStream(InputStream input) throws IOException {
    return new LoaderObjectInputStream(input);
  }

  /**
   * Resolves classes with the portability's class loader first.
   */
  protected class LoaderObjectInputStream extends ObjectInputStream {

    public LoaderObjectInputStream(InputStream input) throws IOException {
      super(input);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      if (loader != null) {
        try {
          // Passing false loads the class without initializing it. A null loader goes straight to
          // the default lookup.
          return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException e) {
          // primitive and array types, or classes of another loader: the default lookup follows
        }
      }
      return super.resolveClass(desc);
    }
  }
}
