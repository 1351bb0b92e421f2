package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.AbstractOffHeapClockCache;
import com.symelia.offheapstore.disk.paging.MappedPageSource;
import com.symelia.offheapstore.paging.Page;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.locks.Lock;

/**
 * A read/write-locked clock cache segment whose table lies in a page of the data file and whose storage engine is
 * persistent: {@link #persist} saves where the table lies and the engine's state, {@link #bootstrap} takes both back.
 */
public class PersistentReadWriteLockedOffHeapClockCache<K, V> extends AbstractOffHeapClockCache<K, V> implements Persistent {

  private final MappedPageSource source;
  private final PersistentStorageEngine<? super K, ? super V> engine;

  /**
   * @param fresh true for a new segment; false for one whose table and mappings will come from {@link #bootstrap}
   */
  public PersistentReadWriteLockedOffHeapClockCache(MappedPageSource source, PersistentStorageEngine<? super K, ? super V> storageEngine, int tableSize,
      boolean fresh) {
    super(source, false, storageEngine, tableSize, fresh);
    this.source = source;
    this.engine = storageEngine;
  }

  @Override
  public void flush() throws IOException {
    Lock l = getWriteLock();
    l.lock();
    try {
      // The engine's records are written before the table page that holds their encodings.
      engine.flush();
      source.flush(getTablePage());
    } finally {
      l.unlock();
    }
  }

  /**
   * Closes the storage engine and the data file, which the other segments of the map share: flush them all first.
   */
  @Override
  public void close() throws IOException {
    Lock l = getWriteLock();
    l.lock();
    try {
      engine.close();
      source.close();
    } finally {
      l.unlock();
    }
  }

  @Override
  public void persist(ObjectOutput output) throws IOException {
    Lock l = getWriteLock();
    l.lock();
    try {
      Page table = getTablePage();
      // The table's address and size are written before the engine state, and bootstrap reads them
      // in that order.
      output.writeLong(source.addressOf(table));
      output.writeInt(table.size());
      engine.persist(output);
    } finally {
      l.unlock();
    }
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    Lock l = getWriteLock();
    l.lock();
    try {
      long tableAddress = input.readLong();
      int tableSize = input.readInt();
      // The table page is claimed at its saved address rather than taken new, so the saved
      // encodings still find their records.
      engine.bootstrap(input);
      setTablePage(source.claimPage(tableAddress, tableSize));
    } finally {
      l.unlock();
    }
  }
}
