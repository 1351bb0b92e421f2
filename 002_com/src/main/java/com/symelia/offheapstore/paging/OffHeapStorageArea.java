package com.symelia.offheapstore.paging;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

/**
 * A growable address space made of pages from a {@link PageSource}, from which blocks are allocated.
 * <p>
 * Each block carries its size in a 4 byte header and footer around the caller's bytes; blocks are 8 byte aligned and
 * may span pages. Pages are added at the top as needed and given back as soon as the free space at the top covers
 * them. Page sizes start at the initial size and double up to the maximal size.
 */
public class OffHeapStorageArea {

  private final PageSource source;
  private final long maximumAddress;
  private final int initialPageSize;
  private final int maximalPageSize;
  private final boolean thief;
  private final boolean victim;

  private final ArrayList<Page> pages = new ArrayList<Page>();
  private final ArrayList<Long> pageStarts = new ArrayList<Long>();
  private final FreeRanges free = new FreeRanges();
  private long capacity;
  private long occupied;

  public OffHeapStorageArea(long maximumAddress, PageSource source, int initialPageSize, int maximalPageSize, boolean thief, boolean victim) {
    this.source = source;
    this.maximumAddress = maximumAddress;
    this.initialPageSize = align(initialPageSize);
    // The maximal size is never below the initial size.
    this.maximalPageSize = Math.max(this.initialPageSize, align(maximalPageSize));
    this.thief = thief;
    this.victim = victim;
  }

  /**
   * Allocates {@code size} bytes.
   *
   * @return the address of the bytes, or -1 if the page source has no room for them
   */
  public long allocate(long size) {
    // Eight bytes are added for the 4-byte header and footer, then the sum is aligned: size 10
    // becomes 18, which becomes 24.
    long blockSize = align(size + 8);
    long start = free.allocate(blockSize, Long.MAX_VALUE);
    if (start < 0) {
      if (!grow(blockSize)) {
        return -1;
      }
      start = free.allocate(blockSize, Long.MAX_VALUE);
    }
    writeInt(start, (int) blockSize);
    // The footer lets shrink and getLastUsedPointer find a block's start from its end.
    writeInt(start + blockSize - 4, (int) blockSize);
    occupied += blockSize;
    // The caller's address is past the header, and free subtracts 4 from it.
    return start + 4;
  }

  /**
   * Frees the bytes at {@code address}, as returned by {@link #allocate}.
   */
  public void free(long address) {
    long start = address - 4;
    long blockSize = readInt(start);
    occupied -= blockSize;
    Map.Entry<Long, Long> range = free.release(start, start + blockSize);
    // A free range reaching capacity is the top of the space, and the pages wholly inside it go
    // back.
    if (range.getValue() == capacity) {
      releasePagesFrom(range.getKey());
    }
  }

  public int readInt(long address) {
    int i = indexFor(address);
    return pages.get(i).asByteBuffer().getInt((int) (address - pageStarts.get(i)));
  }

  public void writeInt(long address, int value) {
    int i = indexFor(address);
    pages.get(i).asByteBuffer().putInt((int) (address - pageStarts.get(i)), value);
  }

  /**
   * @return a heap copy of {@code length} bytes at {@code address}
   */
  public ByteBuffer readBuffer(long address, int length) {
    ByteBuffer copy = ByteBuffer.allocate(length);
    while (copy.hasRemaining()) {
      // A slice stops at its page's end, so a block spanning pages is copied piece by piece.
      ByteBuffer from = slice(address + copy.position(), copy.remaining());
      copy.put(from);
    }
    copy.flip();
    return copy;
  }

  /**
   * Writes the remaining bytes of {@code data} at {@code address}, leaving the buffer's position as it was.
   */
  public void writeBuffer(long address, ByteBuffer data) {
    ByteBuffer src = data.duplicate();
    while (src.hasRemaining()) {
      ByteBuffer to = slice(address, src.remaining());
      int n = to.remaining();
      ByteBuffer part = src.duplicate();
      part.limit(part.position() + n);
      to.put(part);
      src.position(src.position() + n);
      address += n;
    }
  }

  /**
   * @return bytes of pages held
   */
  public long getAllocatedMemory() {
    return capacity;
  }

  /**
   * @return bytes of allocated blocks, headers included
   */
  public long getOccupiedMemory() {
    return occupied;
  }

  /**
   * @return the end of the highest allocated block, 0 when nothing is allocated
   */
  public long getLastUsedAddress() {
    Map.Entry<Long, Long> top = free.containing(capacity - 1);
    // With no free range at the top, the last block ends at capacity. With no pages, capacity is 0
    // and the result is 0.
    return top == null ? capacity : top.getKey();
  }

  /**
   * @return the address of the highest allocated block, -1 when nothing is allocated
   */
  public long getLastUsedPointer() {
    long end = getLastUsedAddress();
    // The footer before end gives the block size. For end 64 and size 24, the block starts at 40
    // and the result is 44.
    return end == 0 ? -1 : end - readInt(end - 4) + 4;
  }

  /**
   * Moves the blocks of the top page into free space below it and gives the page back.
   *
   * @param owner told of every move; a refused move stops the shrink
   * @return {@code true} if a page was given back
   */
  public boolean shrink(Owner owner) {
    if (pages.isEmpty()) {
      return false;
    }
    long before = capacity;
    long pageStart = pageStarts.get(pages.size() - 1);
    long end = getLastUsedAddress();
    // The loop stops once a page has gone back, because capacity has changed.
    while (end > pageStart && capacity == before) {
      Map.Entry<Long, Long> gap = free.containing(end - 1);
      if (gap != null) {
        end = gap.getKey();
        continue;
      }
      long blockSize = readInt(end - 4);
      long from = end - blockSize;
      // The copy must end at or below the top page's start.
      long to = free.allocate(blockSize, pageStart);
      if (to < 0) {
        return false;
      }
      writeBuffer(to, readBuffer(from, (int) blockSize));
      // Both copies are counted until one is freed, and freeing subtracts that one again.
      occupied += blockSize;
      if (owner.moved(from + 4, to + 4)) {
        // Freeing the old copy can leave the top page free, which gives it back.
        free(from + 4);
      } else {
        free(to + 4);
        return false;
      }
      end = from;
    }
    return capacity < before;
  }

  /**
   * Frees every block and gives back every page.
   */
  public void clear() {
    free.clear();
    occupied = 0;
    releasePagesFrom(0);
  }

  private boolean grow(long blockSize) {
    Map.Entry<Long, Long> top = free.containing(capacity - 1);
    // The free range at the top counts toward the block. With 16 free bytes at the top and a
    // 48-byte block, 32 are needed.
    long needed = blockSize - (top == null ? 0 : top.getValue() - top.getKey());
    long oldCapacity = capacity;
    while (capacity - oldCapacity < needed) {
      // Sizes double with capacity, bounded by the initial and maximal sizes. With 4096 and 65536,
      // pages are 4096, 4096, 8192, 16384, and so on.
      int size = (int) Math.min(maximalPageSize, Math.max(initialPageSize, capacity));
      // The maximum address caps capacity.
      Page page = capacity + size > maximumAddress ? null : source.allocate(size, thief, victim, this);
      if (page == null) {
        // Pages added by this call go back when a later one fails.
        releasePagesFrom(oldCapacity);
        return false;
      }
      pages.add(page);
      pageStarts.add(capacity);
      // Capacity grows by the size of the page given, not the size asked for.
      capacity += page.size();
    }
    // The new pages become free at once, merging with the free range at the top.
    free.release(oldCapacity, capacity);
    return true;
  }

  /**
   * Gives back the pages that lie wholly at or above {@code address}, which must be free.
   */
  private void releasePagesFrom(long address) {
    while (!pages.isEmpty() && pageStarts.get(pages.size() - 1) >= address) {
      int last = pages.size() - 1;
      source.free(pages.remove(last));
      capacity = pageStarts.remove(last);
    }
    // Free bytes at or above the new capacity are dropped.
    free.truncate(capacity);
  }

  private ByteBuffer slice(long address, int length) {
    int i = indexFor(address);
    ByteBuffer b = pages.get(i).asByteBuffer().duplicate();
    int offset = (int) (address - pageStarts.get(i));
    b.position(offset);
    // The slice ends at the page's end even if more bytes were asked for.
    b.limit(Math.min(b.capacity(), offset + length));
    return b;
  }

  private int indexFor(long address) {
    int low = 0;
    int high = pageStarts.size() - 1;
    while (low < high) {
      // Finds the last page start at or below address, with the start list in ascending order.
      // Rounding mid up makes the loop end.
      int mid = (low + high + 1) >>> 1;
      if (pageStarts.get(mid) <= address) {
        low = mid;
      } else {
        high = mid - 1;
      }
    }
    return low;
  }

  private static int align(long size) {
    return (int) ((size + 7) & ~7L);
  }

  /**
   * Told when {@link #shrink} moves a block.
   */
  public interface Owner {

    /**
     * @return {@code false} to refuse the move (the copy is then dropped)
     */
    boolean moved(long from, long to);
  }
}
