/*
 * Keeps a Lucene index in off-heap pages. Each file name maps to a PageFile, a growing list of
 * pages of blockSize bytes. PageOutput writes and PageInput reads both go through copy, which
 * splits a position into a page index and an offset. A PageFile counts its users: one for the
 * directory's map and one for each input returned by openInput. Its pages are freed when that
 * count reaches zero.
 */
package com.symelia.search;

import com.symelia.offheapstore.paging.Page;
import com.symelia.offheapstore.paging.PageSource;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.CRC32;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * A Lucene directory whose files live in pages of a {@link PageSource}, one page per block of the
 * block size; nothing is kept on disk. A file's pages go back to the source when it is deleted (or
 * the directory closed) and no input opened on it is still open.
 */
final class PageDirectory extends BaseDirectory {

  private final PageSource source;
  private final int blockSize;
  /**
   * Concurrent map, so listing and lookups can run at the same time as creates and deletes.
   */
  private final ConcurrentMap<String, PageFile> files = new ConcurrentHashMap<String, PageFile>();

  PageDirectory(PageSource source, int blockSize) {
    this.source = source;
    this.blockSize = blockSize;
    try {
      // Locks live in memory in this instance, which suits a directory with no disk; the checked
      // IOException is rethrown unchecked so the constructor declares none.
      setLockFactory(new SingleInstanceLockFactory());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String[] listAll() {
    ensureOpen();
    return files.keySet().toArray(new String[0]);
  }

  @Override
  public boolean fileExists(String name) {
    ensureOpen();
    return files.containsKey(name);
  }

  @Override
  public long fileLength(String name) throws IOException {
    return file(name).length;
  }

  @Override
  public void deleteFile(String name) throws IOException {
    ensureOpen();
    // Removing the entry first hides the name from new opens; inputs still open keep the pages
    // alive through their own counts.
    PageFile file = files.remove(name);
    if (file == null) {
      throw new FileNotFoundException(name);
    }
    file.release();
  }

  @Override
  public IndexOutput createOutput(String name, IOContext context) throws IOException {
    ensureOpen();
    PageFile file = new PageFile();
    // A file of the same name is replaced; release drops the directory's hold on it, so its pages
    // are freed now or when its last open input closes.
    PageFile old = files.put(name, file);
    if (old != null) {
      old.release();
    }
    return new PageOutput(file);
  }

  @Override
  public void sync(Collection<String> names) {
  }

  @Override
  public IndexInput openInput(String name, IOContext context) throws IOException {
    ensureOpen();
    PageFile file = file(name);
    // Counts the new input as a user; the input's close() gives the count back.
    file.retain();
    return new PageInput(name, file, context);
  }

  @Override
  public void close() {
    // Cleared first so that ensureOpen rejects later calls while the files are being dropped.
    isOpen = false;
    for (String name : files.keySet()) {
      // remove returns the file to only one caller, so a file that a concurrent deleteFile has
      // already taken is not released twice.
      PageFile file = files.remove(name);
      if (file != null) {
        file.release();
      }
    }
  }

  private PageFile file(String name) throws IOException {
    PageFile file = files.get(name);
    if (file == null) {
      throw new FileNotFoundException(name);
    }
    return file;
  }

  /**
   * Copies between the file's pages at {@code pos} and the array; {@code write} tells the way.
   */
  private void copy(PageFile file, long pos, byte[] b, int offset, int len, boolean write) throws IOException {
    while (len > 0) {
      // Example: with blockSize 1024 and pos 2500, this is page 2 at offset 452; duplicate() has
      // its own position, so setting it leaves the page's buffer untouched.
      ByteBuffer page = file.page((int) (pos / blockSize)).asByteBuffer().duplicate();
      page.position((int) (pos % blockSize));
      // Stops at the page end: with len 1000 at offset 452 of a 1024-byte page, 572 bytes go here
      // and the rest go to page 3 from offset 0.
      int n = Math.min(len, page.remaining());
      if (write) {
        page.put(b, offset, n);
      } else {
        page.get(b, offset, n);
      }
      pos += n;
      offset += n;
      len -= n;
    }
  }

  /**
   * The pages of one file; held by the directory and by each open input.
   */
  private final class PageFile {
    private final List<Page> pages = new ArrayList<Page>();
    /**
     * Volatile because the writer sets it while fileLength and new inputs read it.
     */
    private volatile long length;
    /**
     * Starts at 1 for the directory's own hold.
     */
    private int users = 1;

    /**
     * The page holding block {@code index}, allocated when written first.
     */
    synchronized Page page(int index) throws IOException {
      // Fills every missing slot up to index in order, so a list position always equals its block
      // number.
      while (pages.size() <= index) {
        Page page = source.allocate(blockSize, false, false, null);
        if (page == null) {
          throw new IOException("No off-heap space left for the search index");
        }
        pages.add(page);
      }
      return pages.get(index);
    }

    synchronized void retain() {
      users++;
    }

    synchronized void release() {
      // The last user frees every page; clearing the list drops references to the freed pages.
      if (--users == 0) {
        for (Page page : pages) {
          source.free(page);
        }
        pages.clear();
      }
    }
  }

  private final class PageOutput extends IndexOutput {
    private final PageFile file;
    private final CRC32 crc = new CRC32();
    /**
     * Scratch array that lets writeByte reuse writeBytes without allocating on each call.
     */
    private final byte[] one = new byte[1];
    private long pos;

    PageOutput(PageFile file) {
      this.file = file;
    }

    @Override
    public void writeByte(byte b) throws IOException {
      one[0] = b;
      writeBytes(one, 0, 1);
    }

    @Override
    public void writeBytes(byte[] b, int offset, int length) throws IOException {
      copy(file, pos, b, offset, length, true);
      crc.update(b, offset, length);
      pos += length;
      // Updated after each copy, so fileLength and inputs opened mid-write see only bytes already
      // stored.
      file.length = pos;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public long getFilePointer() {
      return pos;
    }

    @Override
    public long getChecksum() {
      return crc.getValue();
    }
  }

  private final class PageInput extends BufferedIndexInput {
    private final PageFile file;
    /**
     * Taken at open; bytes written later lie past this input's end.
     */
    private final long length;
    /**
     * Clones share the original's file and count, so only the input from openInput releases.
     */
    private boolean isClone;
    private boolean closed;

    PageInput(String name, PageFile file, IOContext context) {
      super("PageInput(" + name + ")", context);
      this.file = file;
      this.length = file.length;
    }

    @Override
    protected void readInternal(byte[] b, int offset, int len) throws IOException {
      long pos = getFilePointer();
      // Example: with length 100, reading 20 bytes at pos 90 reaches 110, which raises
      // EOFException.
      if (pos + len > length) {
        throw new EOFException("read past EOF: " + this);
      }
      copy(file, pos, b, offset, len, false);
    }

    @Override
    protected void seekInternal(long pos) {
    }

    @Override
    public long length() {
      return length;
    }

    @Override
    public void close() {
      // The closed flag ensures the user count is given back at most once per original input.
      if (!isClone && !closed) {
        closed = true;
        file.release();
      }
    }

    @Override
    public PageInput clone() {
      PageInput clone = (PageInput) super.clone();
      clone.isClone = true;
      return clone;
    }
  }
}
