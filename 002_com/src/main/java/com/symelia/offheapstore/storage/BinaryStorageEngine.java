package com.symelia.offheapstore.storage;

import java.nio.ByteBuffer;

/**
 * Interface extension to {@link StorageEngine} that exposes bulk mapping read methods without relying on encoded key or
 * value positions.
 */
public interface BinaryStorageEngine {

  /**
   * Reads the hash for a stored mapping based on encoding.
   *
   * @param encoding disambiguating field
   * @return mapping hash
   * @see MapSegment#installMappingForHashAndEncoding(int, java.nio.ByteBuffer, java.nio.ByteBuffer, int)
   */
  int readKeyHash(long encoding);

  /**
   * Returns a read-only view of the stored key.  No guarantees are made as to the state of any returned buffer after a
   * call to {@link StorageEngine#freeMapping}.
   *
   * @param encoding disambiguating field
   * @return a readonly buffer containing the stored key
   * @see com.symelia.offheapstore.storage.StorageEngine#readKey(long, int)
   */
  ByteBuffer readBinaryKey(long encoding);

  /**
   * Returns a read-only view of the stored value.  No guarantees are made as to the state of any returned buffer after
   * a call to {@link StorageEngine#freeMapping}.
   *
   * @param encoding disambiguating field
   * @return a readonly buffer containing the stored value
   * @see com.symelia.offheapstore.storage.StorageEngine#readValue(long)
   */
  ByteBuffer readBinaryValue(long encoding);

  /**
   * Returns {@code true} if the stored key matches the given key.  The provided {@code ByteBuffer} must be a
   * direct buffer.  Small divergence from  {@link StorageEngine} may be allowed to improve performance.
   *
   * @param key tested key
   * @param encoding disambiguating field
   * @return {@code true} if the stored key matches the provided key
   * @see com.symelia.offheapstore.storage.StorageEngine#equalsKey(Object, long)
   */
  boolean equalsBinaryKey(ByteBuffer key, long encoding);

  /**
   * Writes the provided key and value to storage.  The hashcode and metadata are optional and may be {@code 0} but the
   * storage engine <b>must</b> preserve the semantics of the following {@link StorageEngine#writeMapping} implementation:
   * <pre>
   * Long writeMapping(K k, V v, int h, int m) {
   *   return internal.writeBinaryMapping(readWriteKey(k,config.getKeyPortability(), h, m), readWrite(v, config.getValuePortability(),h,m);
   * }
   * </pre>
   *
   * @param key the {@code ByteBuffer} quasi-serialized key
   * @param value the {@code ByteBuffer} quasi-serialized value
   * @param hash the hashcode for the mapping (optional)
   * @param metadata Metadata Bitmask for the mapping (optional)
   * @return encodings inserted into the table Disambiguating field - may be {@code null} if the encoding does not fit
   * in a {@code long}
   */
  Long writeBinaryMapping(ByteBuffer key, ByteBuffer value, int hash, int metadata);

  /**
   * Writes the provided key and value to storage.  The hashcode and metadata are optional and may be {@code 0} but the
   * storage engine <b>must</b> preserve the semantics of the following {@link StorageEngine#writeMapping} implementation:
   * <pre>
   * Long writeMapping(K k, V v, int h, int m) {
   *   return internal.writeBinaryMapping(readWriteKey(k,config.getKeyPortability(), h, m), readWrite(v, config.getValuePortability(),h,m);
   * }
   * </pre>
   *
   * @param key the {@code ByteBuffer} quasi-serialized key
   * @param value the {@code ByteBuffer} quasi-serialized value
   * @param hash the hashcode for the mapping (optional)
   * @param metadata Metadata Bitmask for the mapping (optional)
   * @return encodings inserted into the table Disambiguating field - may be {@code null} if the encoding does not fit
   * in a {@code long}
   */
  Long writeBinaryMapping(ByteBuffer[] key, ByteBuffer[] value, int hash, int metadata);
}
