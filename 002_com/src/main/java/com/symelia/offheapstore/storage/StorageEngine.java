package com.symelia.offheapstore.storage;

/**
 * Stores the keys and values of a map's mappings; the map keeps only the returned encodings.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface StorageEngine<K, V> {

  /**
   * Stores a mapping.
   *
   * @return the encoding of the stored mapping, or {@code null} if there is no room for it
   */
  Long writeMapping(K key, V value, int hash, int metadata);

  /**
   * Frees a mapping; {@code removal} is true when the key leaves the map (removal or eviction), false when its
   * value is overwritten.
   */
  void freeMapping(long encoding, int hash, boolean removal);

  /**
   * The encoding must be one this engine returned and has not freed.
   */
  V readValue(long encoding);

  /**
   * hashCode is the hash the mapping was written with.
   */
  K readKey(long encoding, int hashCode);

  boolean equalsKey(Object key, long encoding);

  /**
   * Frees every mapping.
   */
  void clear();

  long getAllocatedMemory();

  long getOccupiedMemory();

  /**
   * Binds this engine to the map that holds its encodings.
   */
  void bind(Owner owner);

  /**
   * Releases all memory; the engine is not used afterwards.
   */
  void destroy();

  /**
   * Gives unused memory back, moving mappings (through the owner) where that frees memory.
   *
   * @return {@code true} if memory was released
   */
  boolean shrink();

  /**
   * The map that holds the encodings of an engine.
   */
  interface Owner {

    /**
     * Replaces the encoding of the mapping with this hash and encoding: the bits of {@code mask} are taken from
     * {@code newEncoding}.
     *
     * @return {@code false} if no such mapping is held
     */
    boolean updateEncoding(int hashCode, long oldEncoding, long newEncoding, long mask);
  }
}
