/*
 * Persists a String-to-String map in the restart store. Each string is encoded as its UTF-16
 * chars, two bytes per char in the buffer's default big-endian order, and is decoded the same way.
 * The byte sizes reported are the capacities of the encoded buffers.
 */
package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;

import java.nio.ByteBuffer;

public class RestartableStringMap extends EhcacheRestartableMap<String, String, ByteBuffer, ByteBuffer, ByteBuffer> {

    RestartableStringMap(ByteBuffer identifier, RestartStore<ByteBuffer, ByteBuffer, ByteBuffer> restartability) {
        super(identifier, restartability);
    }

    @Override
    protected ByteBuffer encodeKey(String key) {
        return encode(key);
    }

    @Override
    protected ByteBuffer encodeValue(String value) {
        return encode(value);
    }

    @Override
    protected String decodeKey(ByteBuffer rKey) {
        return decode(rKey);
    }

    @Override
    protected String decodeValue(ByteBuffer rValue) {
        return decode(rValue);
    }

    @Override
    protected long keyByteSize(String key, ByteBuffer encodedKey) {
        return encodedKey.capacity();
    }

    @Override
    protected long valueByteSize(String value, ByteBuffer encodedValue) {
        return encodedValue.capacity();
    }

    private static ByteBuffer encode(String value) {
        // Allocates two bytes per char, so "abc" gives a 6-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(value.length() * 2);
        // Writes through a char view, so the returned buffer's own position stays at 0 and all of
        // the encoded bytes remain readable.
        buffer.asCharBuffer().put(value);
        return buffer;
    }

    private static String decode(ByteBuffer rValue) {
        // Reads the remaining bytes as chars, two per char; with an odd count, the trailing byte
        // is dropped.
        return rValue.asCharBuffer().toString();
    }
}
