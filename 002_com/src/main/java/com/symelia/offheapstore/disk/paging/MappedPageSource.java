package com.symelia.offheapstore.disk.paging;

import com.symelia.offheapstore.paging.FreeRanges;
import com.symelia.offheapstore.paging.OffHeapStorageArea;
import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Hands out regions of a data file: as pages mapped into memory, or as plain regions read and written through the
 * file. Regions are 8 byte aligned; the file grows as they are written.
 * <p>
 * A source opened on an existing file starts with the whole file free: whoever held regions of it before takes them
 * back with {@link #claimPage} and {@link #claimRegion} before anything new is allocated.
 */
public class MappedPageSource implements PageSource {

  private final FileChannel channel;
  private final FreeRanges free = new FreeRanges();

  /**
   * Opens {@code file} empty.
   */
  public MappedPageSource(File file) throws IOException {
    this(file, true);
  }

  /**
   * @param truncate whether to empty the file; false to reopen it for recovery
   */
  public MappedPageSource(File file, boolean truncate) throws IOException {
    this(file, truncate, Long.MAX_VALUE);
  }

  /**
   * @param maximumSize bytes the file may grow to
   */
  public MappedPageSource(File file, boolean truncate, long maximumSize) throws IOException {
    // Mode "rw" creates the file if it does not exist.
    this.channel = new RandomAccessFile(file, "rw").getChannel();
    if (truncate) {
      // Without truncation, old contents stay for claimPage and claimRegion to take back.
      channel.truncate(0);
    }
    // The free space is [0, maximumSize rounded down to 8), e.g. 1000003 gives 1000000.
    free.release(0, maximumSize & ~7L);
  }

  @Override
  public Page allocate(int size, boolean thief, boolean victim, OffHeapStorageArea owner) {
    long address = allocateRegion(size);
    if (address < 0) {
      return null;
    }
    try {
      return map(address, size);
    } catch (IOException e) {
      freeRegion(address, size);
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void free(Page page) {
    freeRegion(addressOf(page), page.size());
  }

  /**
   * Maps the page at {@code address}, held before this source was opened, and takes it out of the free space.
   *
   * @throws IOException if any of it is already taken
   */
  public Page claimPage(long address, int size) throws IOException {
    // The region is claimed before it is mapped, so a taken region throws before any mapping is
    // made.
    claimRegion(address, size);
    return map(address, size);
  }

  /**
   * @return the file offset of a page of this source
   */
  public long addressOf(Page page) {
    // Only pages made by this source pass this cast.
    return ((MappedPage) page).fileAddress;
  }

  /**
   * @return the file offset of {@code size} free bytes, now taken, or -1 if the file has no room for them
   */
  public synchronized long allocateRegion(long size) {
    return free.allocate(align(size), Long.MAX_VALUE);
  }

  public synchronized void freeRegion(long address, long size) {
    free.release(address, address + align(size));
  }

  /**
   * Takes the region at {@code address}, held before this source was opened, out of the free space.
   *
   * @throws IOException if any of it is already taken
   */
  public synchronized void claimRegion(long address, long size) throws IOException {
    // Fails if any byte of the aligned range is already taken.
    if (!free.take(address, address + align(size))) {
      throw new IOException("Region of " + size + " bytes at " + address + " is not free in the data file");
    }
  }

  /**
   * Writes the remaining bytes of {@code data} at {@code address}.
   */
  public void write(ByteBuffer data, long address) throws IOException {
    // A positional write may write fewer bytes, so the address moves on by the count written. The
    // channel position is never moved.
    while (data.hasRemaining()) {
      address += channel.write(data, address);
    }
  }

  /**
   * @return {@code length} bytes read at {@code address}
   */
  public ByteBuffer read(long address, int length) throws IOException {
    ByteBuffer data = ByteBuffer.allocate(length);
    while (data.hasRemaining()) {
      // -1 means end of file, so a region extending past it fails rather than returning short.
      if (channel.read(data, address + data.position()) < 0) {
        throw new IOException("Data file ends before " + (address + length));
      }
    }
    // Flipped so the caller reads from 0 to length.
    data.flip();
    return data;
  }

  /**
   * Forces what was written through the file to the disk.
   */
  public void flush() throws IOException {
    // force(false) syncs content but not metadata. Changes made through mapped pages may not be
    // covered, so those pages are flushed one by one.
    channel.force(false);
  }

  /**
   * Forces the changes to a page of this source to the disk.
   */
  public void flush(Page page) {
    ((MappedByteBuffer) page.asByteBuffer()).force();
  }

  public void close() throws IOException {
    channel.close();
  }

  private Page map(long address, int size) throws IOException {
    // A read-write mapping past the end of the file grows the file, which is how regions in use
    // come to exist on disk.
    return new MappedPage(channel.map(FileChannel.MapMode.READ_WRITE, address, size), address);
  }

  private static long align(long size) {
    // Rounds up to a multiple of 8: 1 gives 8, 8 stays 8, 9 gives 16.
    return (size + 7) & ~7L;
  }

  private static final class MappedPage extends Page {

    private final long fileAddress;

    MappedPage(MappedByteBuffer buffer, long fileAddress) {
      super(buffer, 0, 0);
      this.fileAddress = fileAddress;
    }
  }
}
