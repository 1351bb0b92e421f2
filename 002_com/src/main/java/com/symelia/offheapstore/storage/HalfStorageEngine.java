package com.symelia.offheapstore.storage;

/**
 * Basic operations provided by an emplacement or unplacement 'half engine'. The functionality offered by this interface
 * is a subset of the {@link StorageEngine} interface.
 * <p>
 * All engines must have public no-arg constructors.
 */

public interface HalfStorageEngine<T> {

  /**
   * Allocate storage for and emplace {@code object}.  Returns an address allowing retrieval of {@code object} by later
   * calls to {@link #read}.  {@code null} is returned if the requested allocation could not be fulfilled.
   *
   * @param object value to be emplaced
   * @param sameSizeMask optional hint on size and previous address
   * @return address of stored object or {@code null}
   * @see com.symelia.offheapstore.storage.StorageEngine#writeMapping
   */
  Integer write(T object, int sameSizeMask);

  /**
   * Free {@code address}'s storage.  {@code address} can be considered freed and may be returned on subsequent from
   * {@link #write}.  Attempts to {@link #read} {@code address} will result in undefined behaviour.
   *
   * @param address address of the value to free
   * @see com.symelia.offheapstore.storage.StorageEngine#freeMapping
   */
  void free(int address);

  /**
   * {@code address}'s associated value is restored and returned.
   *
   * @param address the address of the stored value to restore
   * @return the stored value
   * @see com.symelia.offheapstore.storage.StorageEngine#readKey
   */
  T read(int address);

  /**
   * {@code address}'s associated value is checked for equality with {@code value}.
   *
   * @param value the value to check for equality
   * @param address the address of the value to restore and test
   * @return {@code true} if {@code value} and the stored object are equal
   * @see com.symelia.offheapstore.storage.StorageEngine#equalsKey
   */
  boolean equals(Object value, int address);

    /**
     * Remove all buffers being tracked. This is synonymous with {@link java.util.Map#clear()} and should reset the
     * ByteBufferStorageEngines to zero extent and space used.
     */
  void clear();

  /**
   * Returns the total number of bytes allocated by this engine.  The returned value is an estimate of the amount of
   * native memory in use.
   *
   * @return total number of bytes the engine has allocated
   */
  long getAllocatedMemory();

  /**
   * Returns the number of bytes occupied by in-use addresses.  This will be less than the allocated size due to
   * inter-allocation free space and any free addresses available for later use without storage overhead.
   *
   * @return the number of bytes occupied by mapping data
   */
  long getOccupiedMemory();

  /**
   * Called during storage engine bind for some engines.  Note that binding acquires the write lock of
   * {@link #bindVersionChange(com.symelia.offheapstore.storage.StorageEngine.Owner, long)} will not be called for
   * implementations that use this method.
   */
  void invalidateCache();
  
  /**
   * Binds a storage engine to an owning storage engine and an address linear to its own.  After this method is called,
   * the storage engine should call the {@link #bindVersionChange(com.symelia.offheapstore.storage.StorageEngine.Owner,
   * long) bindVersionChange} method when it is modified before creating a new visible address, referred to as the
   * new "version" address.  The owner may need to make multiple calls to the bind method if version changes happen at
   * a high frequency when {@link #invalidateCache()} is not implemented (or is so expensive as to be implied).
   * When the cache is invalidated the both the {@code bindVersionChange} and the {@code bindAddressChange} methods
   * should be called.  The latter indicates that a versionless mapping's real address has changed as a result of the
   * event.
   * <p>
   * Implementations do not need to ensure binding is an atomic operation but <i>should</i> call the
   * {@code bindVersionChange} with a lock so binding operations have memory visibility and exclude all other binding
   * operations.
   *
   * @param owner the {@code StorageEngine} that owns this engine
   * @param bindingAddress the address in the versioned address space where this storage engine is situated.
   *
   * @see com.symelia.offheapstore.storage.StorageEngine.Owner
   */
  void bind(StorageEngine.Owner owner, long bindingAddress);

  /**
   * Clean up all resources.  The storage engine will not be used after this point and may release any persistent
   * resources allocated by the engine.  This will only be called on shutdown of a managed map <b>or</b> when the owning
   * map is replaced temporarily or long-term.  
   */
  void destroy();
  
  /**
   * Notifies the storage engine that compaction is complete.  Engines may release spare resources or hold 
   * lazily managed resources as expected.  The method returns {@code true} if any resources beyond those
   * strictly required to continue were released (on-heap or off-heap).
   * 
   * @return {@code true} if any resources were released
   */
  boolean shrink();  
}
