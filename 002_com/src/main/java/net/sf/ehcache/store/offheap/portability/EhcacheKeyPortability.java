/*
 * Encodes one cache key to a byte buffer and back through the inherited writeObjects and
 * readObjects. Integer, Long, byte[] and String keys within the writeUTF length limit get a tagged
 * form; any other key goes through the serializable delegate.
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
import net.sf.ehcache.config.CacheConfiguration;

public class EhcacheKeyPortability extends AbstractEhcachePortability implements Portability<Serializable> {

	/**
	 * Create a Serializable object portability wrapper that handles cache keys.
	 * Note that this portability assumes all keys are Serializable.
	 */
	public EhcacheKeyPortability(CacheConfiguration cacheConfig) {
		super(new SerializablePortability(cacheConfig.getClassLoader()));
	}

	public EhcacheKeyPortability(SerializablePortability delegate) {
		super(delegate);
	}

	public ByteBuffer encode(Serializable object) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			try {
				// A lone key is written as a single tagged entry: type byte and value, or a count
				// of 1 followed by the serialized object.
				writeObjects(dout, object);
			} finally {
				dout.close();
			}
		} catch (IOException e) {
			throw new CacheException("Failure while encoding key " + object, e);
		}
		return ByteBuffer.wrap(bout.toByteArray());
	}

	public Serializable decode(ByteBuffer buffer) {
		try {
			// Exactly one object is read and returned; class-loading or I/O failures become
			// CacheException naming the buffer.
			return readObjects(new DataInputStream(new ByteBufferInputStream(buffer)), 1)[0];
		} catch (ClassNotFoundException e) {
			throw new CacheException("Failure while decoding key " + buffer, e);
		} catch (IOException e) {
			throw new CacheException("Failure while decoding key " + buffer, e);
		}
	}
	
	public boolean equals(Object object, ByteBuffer buffer) {
		// Equality decodes the stored key and calls the given object's equals, so a null object
		// throws NullPointerException.
		return object.equals(decode(buffer));
	}
}
