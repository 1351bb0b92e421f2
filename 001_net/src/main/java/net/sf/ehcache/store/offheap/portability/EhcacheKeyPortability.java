/*
 * Converts cache keys to and from byte buffers by writing the single key through the inherited
 * writeObjects and reading one object back with readObjects. Both directions wrap
 * ClassNotFoundException and IOException in CacheException, and equality is tested by decoding the
 * stored key.
 */
package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.SerializablePortability;
import com.symelia.offheapstore.util.ByteBufferInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;

public class EhcacheKeyPortability extends AbstractEhcachePortability implements Portability<Serializable> {

  /**
   * The default constructor uses a plain SerializablePortability delegate; the other constructor
   * lets subclasses pass in a persistent one.
   */
  public EhcacheKeyPortability() {
    super(new SerializablePortability());
  }

  public EhcacheKeyPortability(SerializablePortability delegate) {
    super(delegate);
  }

  @Override
  public ByteBuffer encode(Serializable object) {
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    final DataOutputStream dout = new DataOutputStream(bout);
    try {
      try {
        writeObjects(dout, object);
      } finally {
        // Closing in finally flushes the stream before the byte array is taken.
        dout.close();
      }
    } catch (IOException e) {
      throw new CacheException("Failure while encoding key " + object, e);
    }
    return ByteBuffer.wrap(bout.toByteArray());
  }

  @Override
  public Serializable decode(ByteBuffer buffer) {
    try {
      final DataInputStream din = new DataInputStream(new ByteBufferInputStream(buffer));
      return readObjects(din, 1)[0];
    } catch (ClassNotFoundException e) {
      throw new CacheException("Failure while decoding key " + buffer, e);
    } catch (IOException e) {
      throw new CacheException("Failure while decoding key " + buffer, e);
    }
  }

  @Override
  public boolean equals(Object object, ByteBuffer buffer) {
    // Runs object.equals against the freshly decoded key, so every comparison deserializes the
    // stored bytes.
    return object.equals(decode(buffer));
  }

}
