/*
 * Keeps a store's changes durable in one append-only log and rebuilds them at startup.
 * Transactions gather records and hand them to commit, which numbers them with consecutive LSNs
 * under the store lock, writes them as one checksummed frame, optionally forces the channel, then
 * reports each record to the object manager. startup must run first: readLog scans the frames,
 * truncates after the last valid one, sets nextLsn and marks the store started, and only then does
 * commit accept records.
 */
package com.symelia.frs;

import com.symelia.frs.log.LogRecord;
import com.symelia.frs.object.ObjectManager;
import com.symelia.frs.recovery.RecoveryException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.CRC32;

/**
 * Restart store on one append-only log file. Each commit appends one frame: the payload length, the
 * CRC32 of the payload, then the transaction's records, each with its own LSN. Startup reads the
 * frames back, stops at the first torn or damaged one (and cuts it off), and replays every key still
 * live into the object manager, once, in LSN order. After a commit the object manager hears of each
 * record with its LSN, on the committing thread, before commit returns.
 */
class LogRestartStore<I, K, V> implements RestartStore<I, K, V> {

  static final String LOG_FILE = "restart.log";

  /**
   * Record type codes, written as the first header byte; readLog and commit dispatch on them, so
   * their values are part of the file format.
   */
  private static final byte PUT = 0;
  private static final byte REMOVE = 1;
  private static final byte DELETE = 2;

  private final ObjectManager<I, K, V> objectManager;
  private final File file;
  private final FileChannel channel;
  /**
   * Set only by readLog; commit refuses records until it is true, so new LSNs never start below
   * those already in the file.
   */
  private boolean started;
  /**
   * One past the LSN of the last record read or written; zero for an empty log.
   */
  private long nextLsn;

  LogRestartStore(ObjectManager<I, K, V> objectManager, File directory) throws IOException {
    this.objectManager = objectManager;
    this.file = new File(directory, LOG_FILE);
    // CREATE makes an empty log on first use; READ and WRITE let the one channel serve both
    // readLog and commit.
    this.channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
  }

  /**
   * Replays before returning; the future carries any failure of the object manager during replay.
   */
  @Override
  public Future<Void> startup() throws RecoveryException {
    final List<Record> live;
    try {
      live = readLog();
    } catch (IOException e) {
      throw new RecoveryException("Cannot read the log " + file, e);
    }
    // run() executes the replay on the calling thread, so startup returns only after every record
    // is replayed; an exception from the object manager is kept in the future and thrown by get,
    // not by startup.
    FutureTask<Void> replay = new FutureTask<Void>(new Callable<Void>() {
      @Override
      @SuppressWarnings("unchecked")
      public Void call() {
        for (Record r : live) {
          // Only PUT records arrive here, since readLog drops removed keys and deleted
          // identifiers.
          objectManager.replayPut((I) r.id, (K) r.key, (V) r.value, r.lsn);
        }
        return null;
      }
    });
    replay.run();
    return replay;
  }

  /**
   * Returns the last PUT of each live key, sorted by LSN. Example: put(a,k1) at LSN 0, put(a,k2)
   * at LSN 1 and remove(a,k1) at LSN 2 leave only the k2 record, and nextLsn becomes 3.
   */
  private synchronized List<Record> readLog() throws IOException {
    // Keyed by identifier, then key; ByteBuffer equality compares remaining content, so equal
    // bytes from different frames match.
    Map<ByteBuffer, Map<ByteBuffer, Record>> live = new HashMap<ByteBuffer, Map<ByteBuffer, Record>>();
    DataInputStream in = new DataInputStream(new BufferedInputStream(Channels.newInputStream(channel)));
    long size = channel.size();
    long end = 0;
    // Fewer than the 8 header bytes left means a torn tail, which is dropped.
    while (size - end >= 8) {
      int length = in.readInt();
      int crc = in.readInt();
      // A negative length, or one running past the file end, marks a torn or damaged frame;
      // reading stops and everything from end onward is cut off.
      if (length < 0 || length > size - end - 8) {
        break;
      }
      byte[] payload = new byte[length];
      in.readFully(payload);
      CRC32 check = new CRC32();
      check.update(payload, 0, length);
      // The int cast keeps the low 32 bits, the same value commit stored.
      if ((int) check.getValue() != crc) {
        break;
      }
      for (ByteBuffer frame = ByteBuffer.wrap(payload); frame.hasRemaining();) {
        Record r = Record.read(frame);
        Map<ByteBuffer, Record> keys = live.get(r.id);
        // A delete drops the identifier's whole key map, so a later put starts a fresh one.
        if (r.type == DELETE) {
          live.remove(r.id);
        } else if (r.type == REMOVE) {
          if (keys != null) {
            keys.remove(r.key);
          }
        } else {
          if (keys == null) {
            keys = new HashMap<ByteBuffer, Record>();
            live.put(r.id, keys);
          }
          keys.put(r.key, r);
        }
        nextLsn = r.lsn + 1;
      }
      // end advances only past frames that passed both checks.
      end += 8 + length;
    }
    // The buffered stream may have read past end, so the channel is truncated and repositioned
    // explicitly; the next commit then appends right after the last valid frame.
    channel.truncate(end);
    channel.position(end);
    started = true;

    List<Record> records = new ArrayList<Record>();
    for (Map<ByteBuffer, Record> keys : live.values()) {
      records.addAll(keys.values());
    }
    // Sorting restores LSN order, which the hash maps lost.
    Collections.sort(records, new Comparator<Record>() {
      @Override
      public int compare(Record a, Record b) {
        return a.lsn < b.lsn ? -1 : (a.lsn == b.lsn ? 0 : 1);
      }
    });
    return records;
  }

  /**
   * Forces the log to disk and closes it; later commits fail.
   */
  @Override
  public synchronized void shutdown() {
    try {
      try {
        // close runs even if force fails; an error from either is thrown as IllegalStateException.
        channel.force(true);
      } finally {
        channel.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot close the log " + file, e);
    }
  }

  @Override
  public Transaction<I, K, V> beginTransaction(boolean requestWait) {
    // requestWait decides whether commit forces the channel to disk before returning.
    return new LogTransaction(requestWait, false);
  }

  /**
   * Each operation is committed as soon as it is made; a failure is thrown as IllegalStateException.
   */
  @Override
  public Transaction<I, K, V> beginAutoCommitTransaction(boolean requestWait) {
    return new LogTransaction(requestWait, true);
  }

  /**
   * The log file, forced to disk; every transaction committed before the call is in it.
   */
  @Override
  public Snapshot snapshot() throws RestartStoreException {
    try {
      channel.force(true);
    } catch (IOException e) {
      throw new RestartStoreException(e);
    }
    // The log is the only file a snapshot lists; close has nothing to release.
    final Iterator<File> files = Collections.singletonList(file).iterator();
    return new Snapshot() {
      @Override
      public boolean hasNext() {
        return files.hasNext();
      }

      @Override
      public File next() {
        return files.next();
      }

      @Override
      public void close() {
      }
    };
  }

  @SuppressWarnings("unchecked")
  private void commit(List<Record> records, boolean synchronous) throws TransactionException {
    // An empty commit writes nothing, skips the started check and uses no LSN.
    if (records.isEmpty()) {
      return;
    }
    try {
      // Holding the lock across LSN assignment and the write keeps frames in LSN order and never
      // interleaved.
      synchronized (this) {
        if (!started) {
          throw new TransactionException("The restart store on " + file + " has not been started");
        }
        int length = 0;
        List<ByteBuffer> parts = new ArrayList<ByteBuffer>();
        for (Record r : records) {
          // The LSN must be set before getPayload, because the header embeds it.
          r.updateLsn(nextLsn++);
          for (ByteBuffer part : r.getPayload()) {
            parts.add(part);
            length += part.remaining();
          }
        }
        // Example: two records with 4-byte ids, 2-byte keys and 3-byte values give 2 × (21 + 9) =
        // 60 payload bytes and a 68-byte frame; the CRC slot is zero until the payload is in
        // place.
        ByteBuffer frame = ByteBuffer.allocate(8 + length);
        frame.putInt(length).putInt(0);
        for (ByteBuffer part : parts) {
          frame.put(part);
        }
        CRC32 crc = new CRC32();
        // The checksum covers only the payload, after the 8-byte header, as readLog checks it.
        crc.update(frame.array(), 8, length);
        frame.putInt(4, (int) crc.getValue());
        frame.flip();
        // A single write may take fewer bytes than remain, hence the loop.
        while (frame.hasRemaining()) {
          channel.write(frame);
        }
      }
      // Forcing happens outside the lock, so other commits can append meanwhile; forcing the file
      // also makes earlier frames durable.
      if (synchronous) {
        channel.force(true);
      }
    } catch (IOException e) {
      throw new TransactionException(e);
    }
    // The object manager hears of records only after the frame is written, in the transaction's
    // order, outside the store lock.
    for (Record r : records) {
      if (r.type == PUT) {
        objectManager.put((I) r.id, (K) r.key, (V) r.value, r.lsn);
      } else if (r.type == REMOVE) {
        objectManager.remove((I) r.id, (K) r.key);
      } else {
        objectManager.delete((I) r.id);
      }
    }
  }

  private final class LogTransaction implements Transaction<I, K, V> {

    private final boolean synchronous;
    private final boolean autoCommit;
    /**
     * Pending records of this transaction; commit passes a copy to the store and empties the list,
     * so the transaction can be used again.
     */
    private final List<Record> records = new ArrayList<Record>();

    LogTransaction(boolean synchronous, boolean autoCommit) {
      this.synchronous = synchronous;
      this.autoCommit = autoCommit;
    }

    @Override
    public Transaction<I, K, V> put(I id, K key, V value) {
      // The casts require ByteBuffer identifiers, keys and values; anything else fails here with
      // ClassCastException.
      return add(new Record(PUT, (ByteBuffer) id, (ByteBuffer) key, (ByteBuffer) value));
    }

    @Override
    public Transaction<I, K, V> remove(I id, K key) {
      return add(new Record(REMOVE, (ByteBuffer) id, (ByteBuffer) key, null));
    }

    @Override
    public Transaction<I, K, V> delete(I id) {
      return add(new Record(DELETE, (ByteBuffer) id, null, null));
    }

    @Override
    public void commit() throws TransactionException {
      List<Record> committed = new ArrayList<Record>(records);
      records.clear();
      LogRestartStore.this.commit(committed, synchronous);
    }

    /**
     * Within one transaction only the last operation on a key counts, and a delete supersedes every
     * earlier operation on its identifier.
     */
    private Transaction<I, K, V> add(Record record) {
      for (Iterator<Record> it = records.iterator(); it.hasNext();) {
        Record earlier = it.next();
        // A null key means a delete, which matches every earlier record of the identifier.
        // Example: put(a,k), put(a,j), delete(a) leaves only the delete, while put(a,k) after
        // delete(a) keeps both.
        if (earlier.id.equals(record.id) && (record.key == null || record.key.equals(earlier.key))) {
          it.remove();
        }
      }
      records.add(record);
      // In auto-commit mode each operation is committed as soon as it is added.
      if (autoCommit) {
        try {
          commit();
        } catch (TransactionException e) {
          throw new IllegalStateException(e);
        }
      }
      return this;
    }
  }

  /**
   * One operation: a header (type, LSN, the three lengths) then identifier, key and value bytes.
   */
  private static final class Record implements LogRecord {

    /**
     * Written in place of a null key or value; duplicated on each use so its position is never
     * shared.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    final byte type;
    final ByteBuffer id;
    final ByteBuffer key;
    final ByteBuffer value;
    /**
     * Not final: commit assigns it just before encoding, and records read back carry the LSN from
     * the file.
     */
    long lsn;

    Record(byte type, ByteBuffer id, ByteBuffer key, ByteBuffer value) {
      this.type = type;
      this.id = id;
      this.key = key;
      this.value = value;
    }

    /**
     * Reads one record at the frame's current position and advances past it, using the lengths in
     * the header.
     */
    static Record read(ByteBuffer frame) {
      byte type = frame.get();
      long lsn = frame.getLong();
      int idLength = frame.getInt();
      int keyLength = frame.getInt();
      int valueLength = frame.getInt();
      // Each part is copied into its own array, so a null key or value comes back as an empty
      // buffer, not null.
      Record r = new Record(type, copy(frame, idLength), copy(frame, keyLength), copy(frame, valueLength));
      r.lsn = lsn;
      return r;
    }

    private static ByteBuffer copy(ByteBuffer frame, int length) {
      byte[] bytes = new byte[length];
      frame.get(bytes);
      return ByteBuffer.wrap(bytes);
    }

    @Override
    public long getLsn() {
      return lsn;
    }

    @Override
    public void updateLsn(long lsn) {
      this.lsn = lsn;
    }

    @Override
    public ByteBuffer[] getPayload() {
      // 21 bytes: 1 for the type, 8 for the LSN and 4 for each of the three lengths.
      ByteBuffer header = ByteBuffer.allocate(21);
      header.put(type).putLong(lsn).putInt(bytes(id).remaining()).putInt(bytes(key).remaining()).putInt(bytes(value).remaining());
      header.flip();
      return new ByteBuffer[] {header, bytes(id), bytes(key), bytes(value)};
    }

    private static ByteBuffer bytes(ByteBuffer buffer) {
      // Duplicates let writing consume the bytes without moving the caller's buffer position.
      return buffer == null ? EMPTY.duplicate() : buffer.duplicate();
    }
  }
}
