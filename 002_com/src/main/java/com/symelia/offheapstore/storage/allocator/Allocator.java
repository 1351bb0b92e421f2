package com.symelia.offheapstore.storage.allocator;

/**
 * An allocator for use with a storage engine.<p>
 * <p/>
 * Allocated pointers are aligned to <em>8 byte</em> boundaries and no space is used by
 * the allocator structures.<p>
 * <p/>
 * The allocator provides iterator access to allocated pointers in a best-effort
 * "insertion-order", optimised for iterator access.  The iterator uses only a long array
 * proportional to the current data set.
 */
public interface Allocator extends Iterable<Long> {

  /**
   * Attempts to allocate a contiguous chunk of memory of the requested.
   *
   * @param requestedSize amount of memory to allocate
   * @return pointer to the start of the allocated chunk or -1 if a chunk could not be allocated
   * @throws java.lang.IllegalArgumentException if the requestedSize is negative or zero.
   */
  public long allocate(long requestedSize);

  /**
   * Frees a chunk of memory previously allocated.
   *
   * @param pointer pointer to the chunk of memory to free.
   * @throws java.lang.IllegalArgumentException if the pointer is invalid or already freed.
   */
  public void free(final long pointer);

  /**
   * Reset this allocator to the empty state.
   */
  public void clear();

  /**
   * Increase size of backing storage
   *
   * @param newSize new backing storage size
   */
  public void expand(long newSize);

  /**
   * Returns the amount of memory currently occupied by allocations.  The amount returned may be
   * greater than the sum of the allocations as the allocator maintains needed structures within
   * this memory.
   *
   * @return occupied size
   */
  public long occupied();

  /**
   * Validate the allocator matches expectations in its current state
   */
  public void validateAllocator();

  /**
   * Returns the last address used for allocation.  If there is no last used address then -1 is return
   *
   * @return last used address or -1
   */
  public long getLastUsedAddress();

  /**
   * Returns the last pointer used. This pointer may or may not correspond to the last address used
   * since allocator chunks may get freed leaving gaps.
   *
   * @return last pointer or -1
   */
  public long getLastUsedPointer();

  /**
   * @return minimal size for allocation
   */
  public int getMinimalSize();

  /**
   * Has no javadoc here. Its value is defined by each implementation, so read it from the
   * allocator in use rather than assuming a fixed offset.
   */
  public int getTopFootOffset();

  /**
   * Also implementation-defined. Query the allocator instead of deriving it from the sizes passed
   * to expand.
   */
  public long getMaximumAddress();

}
