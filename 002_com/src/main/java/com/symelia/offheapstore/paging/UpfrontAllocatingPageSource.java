package com.symelia.offheapstore.paging;

import com.symelia.offheapstore.buffersource.BufferSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A page source that takes all of its memory from the buffer source at construction, as chunks between the minimum
 * and maximum chunk sizes, and then carves pages out of those chunks. It does not steal pages: when the chunks are
 * full, allocation returns null whatever the thief and victim flags.
 */
public class UpfrontAllocatingPageSource implements PageSource {

  private final List<ByteBuffer> chunks = new ArrayList<ByteBuffer>();
  private final List<FreeRanges> free = new ArrayList<FreeRanges>();

  /**
   * @param source where the chunks come from
   * @param maximumSize total bytes to allocate
   * @param maximumChunkSize largest chunk to ask for
   * @param minimumChunkSize smallest chunk to ask for when larger ones cannot be had
   * @throws IllegalArgumentException if the memory cannot be allocated in chunks of at least the minimum size
   */
  public UpfrontAllocatingPageSource(BufferSource source, long maximumSize, long maximumChunkSize, long minimumChunkSize) {
    long remaining = maximumSize;
    // Chunks are capped at Integer.MAX_VALUE because a ByteBuffer's capacity is an int, and are at
    // least 1 byte, so halving always ends.
    long chunkSize = Math.min(Integer.MAX_VALUE, Math.max(1, maximumChunkSize));
    // A maximumSize of zero or less allocates no chunk, and every later allocate then returns
    // null.
    while (remaining > 0) {
      int size = (int) Math.min(remaining, chunkSize);
      ByteBuffer chunk;
      try {
        chunk = source.allocateBuffer(size);
      } catch (OutOfMemoryError e) {
        chunk = null;
      }
      // A null buffer and an OutOfMemoryError count alike as a failed chunk.
      if (chunk != null) {
        FreeRanges ranges = new FreeRanges();
        ranges.release(0, size);
        chunks.add(chunk);
        free.add(ranges);
        remaining -= size;
      } else if (chunkSize / 2 >= minimumChunkSize && chunkSize > 1) {
        chunkSize /= 2;
      } else {
        throw new IllegalArgumentException("Could not allocate " + maximumSize + " bytes off-heap: "
            + remaining + " bytes failed in chunks of " + chunkSize + " bytes");
      }
    }
  }

  @Override
  public synchronized Page allocate(int size, boolean thief, boolean victim, OffHeapStorageArea owner) {
    // Rounds up to a multiple of 8 (13 becomes 16), so every page starts 8-aligned. free must
    // round the same way.
    int aligned = (size + 7) & ~7;
    // First fit: chunks are tried in the order they were allocated.
    for (int i = 0; i < chunks.size(); i++) {
      long address = free.get(i).allocate(aligned, Long.MAX_VALUE);
      if (address >= 0) {
        ByteBuffer buffer = chunks.get(i).duplicate();
        // The slice covers only the requested size, not the aligned size, so Page.size() reports
        // what was asked for.
        buffer.limit((int) address + size);
        buffer.position((int) address);
        return new Page(buffer.slice(), i, (int) address);
      }
    }
    return null;
  }

  @Override
  public synchronized void free(Page page) {
    // Rounds the page size up exactly as allocate did, so the whole reserved range is released.
    free.get(page.index()).release(page.address(), page.address() + ((page.size() + 7) & ~7));
  }
}
