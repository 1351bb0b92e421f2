/*
 * Converts cache elements to and from byte buffers. encode writes a one-byte layout tag, an
 * optional non-zero id, the version and three times as ints through TimeUtil.toSecs, then passes
 * key and value to the inherited writeObjects. decode reads the same fields back in the same
 * order, widens the times with toMillis and rebuilds the element. Elements on the cache's default
 * lifespan use the compact layout, which omits TTL and TTI and takes them from the cache
 * configuration on decode; other elements store their own.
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

public class EhcacheElementPortability extends AbstractEhcachePortability implements Portability<Element> {

  /**
   * Layout tags are written as the first byte; the WITH_ID variants put an 8-byte id right after
   * the tag, and decode rejects any other tag.
   */
  private static final byte COMPACT_ELEMENT = 1;
  private static final byte EXTENDED_ELEMENT = 2;

  private static final byte COMPACT_ELEMENT_WITH_ID = 3;
  private static final byte EXTENDED_ELEMENT_WITH_ID = 4;

  /**
   * Read on every decode, so compact elements take whatever TTL and TTI the configuration holds at
   * that moment.
   */
  private final CacheConfiguration cacheConfiguration;

  public EhcacheElementPortability(CacheConfiguration cacheConfiguration) {
    super(new SerializablePortability());
    this.cacheConfiguration = cacheConfiguration;
  }

  public EhcacheElementPortability(SerializablePortability delegate, CacheConfiguration cacheConfiguration) {
    super(delegate);
    this.cacheConfiguration = cacheConfiguration;
  }

  @Override
  public ByteBuffer encode(Element element) {
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    final DataOutputStream dout = new DataOutputStream(bout);

    final boolean hasId = ElementIdHelper.hasId(element);
    final long id = hasId ? ElementIdHelper.getId(element) : 0;

    // An element that carries an id must have a non-zero id; zero fails here before anything is
    // written.
    if (hasId && id == 0) {
      throw new AssertionError();
    }

    try {
      try {
        // The compact header is 21 bytes without an id (tag, version and three int times) or 29
        // bytes with one.
        if (element.usesCacheDefaultLifespan()) {
          dout.writeByte(hasId ? COMPACT_ELEMENT_WITH_ID : COMPACT_ELEMENT);
          if (hasId) {
            dout.writeLong(id);
          }
          dout.writeLong(element.getVersion());
          dout.writeInt(TimeUtil.toSecs(element.getElementEvictionData().getCreationTime()));
          dout.writeInt(TimeUtil.toSecs(element.getElementEvictionData().getLastAccessTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastUpdateTime()));
        } else {
          // The extended header is 30 bytes without an id or 38 with one, adding the lifespan
          // flag, TTL and TTI to the compact fields.
          dout.writeByte(hasId ? EXTENDED_ELEMENT_WITH_ID : EXTENDED_ELEMENT);
          if (hasId) {
            dout.writeLong(id);
          }
          dout.writeLong(element.getVersion());
          dout.writeBoolean(element.usesCacheDefaultLifespan());
          dout.writeInt(element.getTimeToLive());
          dout.writeInt(element.getTimeToIdle());
          dout.writeInt(TimeUtil.toSecs(element.getElementEvictionData().getCreationTime()));
          dout.writeInt(TimeUtil.toSecs(element.getElementEvictionData().getLastAccessTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastUpdateTime()));
        }
        // Key is written before value, matching the order in which decode reads them back as
        // payload[0] and payload[1].
        writeObjects(dout, element.getKey(), element.getValue());
      } finally {
        // Closing in finally flushes the data stream before toByteArray; an IOException from the
        // writes or from close becomes a CacheException.
        dout.close();
      }
    } catch (IOException e) {
      throw new CacheException("Failed while encoding element " + element, e);
    }
    return ByteBuffer.wrap(bout.toByteArray());
  }

  @Override
  public Element decode(ByteBuffer buffer) {
    try {
      final DataInputStream din = new DataInputStream(new ByteBufferInputStream(buffer));
      byte type = din.readByte();
      Element e;
      switch (type) {
        case EXTENDED_ELEMENT:
        case EXTENDED_ELEMENT_WITH_ID: {
          long id = type == EXTENDED_ELEMENT_WITH_ID ? din.readLong() : 0;
          long version = din.readLong();
          boolean cacheDefaultLifespan = din.readBoolean();
          int ttl  = din.readInt();
          int tti = din.readInt();
          long creation = TimeUtil.toMillis(din.readInt());
          long access = TimeUtil.toMillis(din.readInt());
          long update = TimeUtil.toMillis(din.readInt());

          Serializable[] payload = readObjects(din, 2);

          // Extended elements get back their own lifespan flag, TTL and TTI; the id is reattached
          // only for the WITH_ID tag.
          e = new Element(payload[0], payload[1], version, creation, access, 0L, cacheDefaultLifespan, ttl, tti, update);
          if (type == EXTENDED_ELEMENT_WITH_ID) {
            ElementIdHelper.setId(e, id);
          }
          break;
        }
        case COMPACT_ELEMENT_WITH_ID:
        case COMPACT_ELEMENT: {
          long id = type == COMPACT_ELEMENT_WITH_ID ? din.readLong() : 0;
          long version = din.readLong();
          long creation = TimeUtil.toMillis(din.readInt());
          long access = TimeUtil.toMillis(din.readInt());
          long update = TimeUtil.toMillis(din.readInt());

          Serializable[] payload = readObjects(din, 2);

          // Compact elements come back on the default lifespan, with TTL and TTI taken from the
          // configuration's long seconds and cast to int.
          e = new Element(payload[0], payload[1],
              version, creation, access, 0L, true,
              (int) cacheConfiguration.getTimeToLiveSeconds(),
              (int) cacheConfiguration.getTimeToIdleSeconds(), update);

          if (type == COMPACT_ELEMENT_WITH_ID) {
            ElementIdHelper.setId(e, id);
          }
          break;
        }
        default:
          // Unknown tags, ClassNotFoundException and IOException all surface as CacheException.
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
    // Decodes the whole element in order to compare, so each equality check pays for full
    // deserialization of key and value.
    return object.equals(decode(buffer));
  }

}
