/*
 * Turns cache Elements into byte buffers and back. encode writes a type byte, an optional id, the
 * version and three timestamps, plus TTL and TTI only when the element does not use the cache's
 * default lifespan. It then passes key and value to the inherited writeObjects. decode uses the
 * type byte to choose which fields follow, reads both payload objects with readObjects, and
 * rebuilds the Element, restoring the id when the type carries one. For each type, encode and
 * decode must keep the same field order.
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
import net.sf.ehcache.Element;
import net.sf.ehcache.ElementIdHelper;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.util.TimeUtil;

/**
 * Portability for Ehcache {@link Element}s.
 * 
 */
public class EhcacheElementPortability extends AbstractEhcachePortability implements Portability<Element> {

  /**
   * Compact forms leave out TTL and TTI and take them from the cache configuration on decode; the
   * WITH_ID forms put an 8-byte id right after the type byte.
   */
  private static final byte COMPACT_ELEMENT = 1;
  private static final byte EXTENDED_ELEMENT = 2;
  private static final byte COMPACT_ELEMENT_WITH_ID = 3;
  private static final byte EXTENDED_ELEMENT_WITH_ID = 4;

  private final CacheConfiguration cacheConfiguration;

  /**
   * Create an Element portability that attempts to encode Ehcache
   * {@link net.sf.ehcache.Element}s. The encoding attempts to only store
   * Element attributes dynamically rather than re-storing static Element
   * configuration on each Element.
   * 
   * @param cacheConfiguration is used to construct default Elements
   */
  public EhcacheElementPortability(CacheConfiguration cacheConfiguration) {
    super(new SerializablePortability(cacheConfiguration.getClassLoader()));
    this.cacheConfiguration = cacheConfiguration;
  }

  public EhcacheElementPortability(SerializablePortability delegate, CacheConfiguration cacheConfiguration) {
    super(delegate);
    this.cacheConfiguration = cacheConfiguration;
  }

  @Override
  public ByteBuffer encode(Element element) {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);

    boolean hasId = ElementIdHelper.hasId(element);
    long id = hasId ? ElementIdHelper.getId(element) : 0;
    // An element without an id is encoded with 0 in its place, so an element that reports an id
    // yet holds 0 is rejected.
    if (hasId && id == 0) {
      throw new AssertionError();
    }

    try {
      try {
        // The compact header is 1 + 8 + 3 times 4 = 21 bytes, or 29 with an id, before key and
        // value.
        if (element.usesCacheDefaultLifespan()) {
          dout.writeByte(hasId ? COMPACT_ELEMENT_WITH_ID : COMPACT_ELEMENT);

          if (hasId) {
            dout.writeLong(id);
          }

          dout.writeLong(element.getVersion());
          dout.writeInt(TimeUtil.toSecs(element.getCreationTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastAccessTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastUpdateTime()));
        } else {
          dout.writeByte(hasId ? EXTENDED_ELEMENT_WITH_ID : EXTENDED_ELEMENT);

          if (hasId) {
            dout.writeLong(id);
          }

          dout.writeLong(element.getVersion());
          // This branch runs only when the default lifespan is not used, so the flag written here
          // is always false; the header is 30 bytes, or 38 with an id.
          dout.writeBoolean(element.usesCacheDefaultLifespan());
          dout.writeInt(element.getTimeToLive());
          dout.writeInt(element.getTimeToIdle());
          dout.writeInt(TimeUtil.toSecs(element.getCreationTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastAccessTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastUpdateTime()));
        }
        writeObjects(dout, element.getKey(), element.getValue());
      } finally {
        // Closing also closes the ByteArrayOutputStream, which has no effect on it, so toByteArray
        // below still returns every byte written.
        dout.close();
      }
    } catch (IOException e) {
      // Any write failure, including one from the serializable delegate, surfaces as
      // CacheException naming the element.
      throw new CacheException("Failed while encoding element " + element, e);
    }

    return ByteBuffer.wrap(bout.toByteArray());
  }

  @Override
  public Element decode(ByteBuffer buffer) {
    try {
      DataInputStream din = new DataInputStream(new ByteBufferInputStream(buffer));
      Element e;

      byte type = din.readByte();
      switch (type) {
        case COMPACT_ELEMENT_WITH_ID:
        case COMPACT_ELEMENT: {
          long id, version, creation, access, update;
          id = type == COMPACT_ELEMENT_WITH_ID ? din.readLong() : 0;
          version = din.readLong();
          creation = TimeUtil.toMillis(din.readInt());
          access = TimeUtil.toMillis(din.readInt());
          update = TimeUtil.toMillis(din.readInt());
          Serializable[] payload = readObjects(din, 2);
          // Compact decoding passes true where the extended branch passes the stored flag, and
          // reads TTL and TTI from the cache configuration narrowed to int, so changing those
          // settings changes the lifespan of compact elements already stored.
          e = new Element(payload[0], payload[1], version, creation, access, 0, true, (int) cacheConfiguration.getTimeToLiveSeconds(),
                  (int) cacheConfiguration.getTimeToIdleSeconds(), update);
          if (type == COMPACT_ELEMENT_WITH_ID) {
            ElementIdHelper.setId(e, id);
          }
          break;
        }
        case EXTENDED_ELEMENT_WITH_ID:
        case EXTENDED_ELEMENT: {
          long id, version, creation, access, update;
          id = type == EXTENDED_ELEMENT_WITH_ID ? din.readLong() : 0;
          version = din.readLong();
          boolean cacheDefaultLifespan;
          int ttl, tti;
          cacheDefaultLifespan = din.readBoolean();
          ttl = din.readInt();
          tti = din.readInt();
          creation = TimeUtil.toMillis(din.readInt());
          access = TimeUtil.toMillis(din.readInt());
          update = TimeUtil.toMillis(din.readInt());
          Serializable[] payload = readObjects(din, 2);
          e = new Element(payload[0], payload[1], version, creation, access, 0, cacheDefaultLifespan, ttl, tti, update);
          if (type == EXTENDED_ELEMENT_WITH_ID) {
            ElementIdHelper.setId(e, id);
          }
          break;
        }
        default:
          // Unknown type bytes fail here, and I/O or class-loading failures are wrapped in
          // CacheException below.
          throw new CacheException("Unknown Element encoding " + type);
      }

      return e;
    } catch (ClassNotFoundException e) {
      throw new CacheException("Failed while decoding element " + buffer, e);
    } catch (IOException e) {
      throw new CacheException("Failed while decoding element " + buffer, e);
    }
  }

  @Override
  public boolean equals(Object object, ByteBuffer buffer) {
    // Decodes the whole buffer and relies on the given object's equals; a null object throws
    // NullPointerException.
    return object.equals(decode(buffer));
  }
}
