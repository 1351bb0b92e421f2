/*
 * Builds a pinnable storage engine from off-heap buffer engines, with two full key-value engines
 * handed to the compound superclass and a third key-only engine paired with a Boolean half for pin
 * flags. For every binary operation the superclass picks one engine from the encoding or metadata,
 * and the call goes to that engine with the encoding reduced by getEncoding. Read and write locks
 * come from the superclass's normalEngine alone.
 */
package com.symelia.offheapstore.pinning;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.BinaryStorageEngine;
import com.symelia.offheapstore.storage.BooleanHalfStorageEngine;
import com.symelia.offheapstore.storage.HalfStorageEngine;
import com.symelia.offheapstore.storage.OffHeapBufferHalfStorageEngine;
import com.symelia.offheapstore.storage.OffHeapBufferStorageEngine;
import com.symelia.offheapstore.storage.SplitStorageEngine;
import com.symelia.offheapstore.storage.StorageEngine;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.restartable.RestartableDelegateStorageEngine;
import com.symelia.offheapstore.util.Factory;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public class PinnableOffHeapBufferStorageEngine<K, V> extends CompoundPinnableStorageEngine<K, V> implements RestartableDelegateStorageEngine, BinaryStorageEngine<K, V> {

  /**
   * Records the pin flag per key: keys live in their own off-heap half engine and the Boolean side
   * is handled by BooleanHalfStorageEngine.INSTANCE.
   */
  private final StorageEngine<K, Boolean> pinnedKeyEngine;

  /**
   * Thief and victim default to false, matching the four-argument constructor.
   */
  public static <K, V> Factory<PinnableOffHeapBufferStorageEngine<K, V>> createFactory(final PageSource source, final int pageSize, final Portability<? super K> keyPortability, final Portability<? super V> valuePortability) {
    return createFactory(source, pageSize, keyPortability, valuePortability, false, false);
  }

  public static <K, V> Factory<PinnableOffHeapBufferStorageEngine<K, V>> createFactory(final PageSource source, final int pageSize, final Portability<? super K> keyPortability, final Portability<? super V> valuePortability, final boolean thief, final boolean victim) {
    // Each newInstance call builds fresh engines on the same page source, so every segment made
    // from one factory shares that source but gets its own engines.
    return new Factory<PinnableOffHeapBufferStorageEngine<K, V>>() {
      @Override
      public PinnableOffHeapBufferStorageEngine<K, V> newInstance() {
        return new PinnableOffHeapBufferStorageEngine<K, V>(source, pageSize, keyPortability, valuePortability, thief, victim);
      }
    };
  }

  public PinnableOffHeapBufferStorageEngine(PageSource source, int pageSize, Portability<? super K> keyPortability, Portability<? super V> valuePortability) {
    this(source, pageSize, keyPortability, valuePortability, false, false);
  }

  public PinnableOffHeapBufferStorageEngine(PageSource source, int pageSize, Portability<? super K> keyPortability, Portability<? super V> valuePortability, boolean thief, boolean victim) {
    // Only the first engine takes the caller's thief and victim flags; the second is always
    // created with thief true and victim false, whatever the caller passed.
    super(new OffHeapBufferStorageEngine<K, V>(source, pageSize, keyPortability, valuePortability, thief, victim), new OffHeapBufferStorageEngine<K, V>(source, pageSize, keyPortability, valuePortability, true, false));
    // The pinned-key engine is likewise always created with thief true and victim false.
    HalfStorageEngine<K> keyEngine = new OffHeapBufferHalfStorageEngine<K>(source, pageSize, keyPortability, true, false);
    pinnedKeyEngine = new SplitStorageEngine<K, Boolean>(keyEngine, BooleanHalfStorageEngine.INSTANCE);
  }

  @Override
  public StorageEngine<K, Boolean> getPinnedKeyEngine() {
    return pinnedKeyEngine;
  }

  @Override
  public ByteBuffer readBinaryKey(long encoding) {
    // Picks the engine the encoding belongs to and passes it the value getEncoding derives from
    // that encoding; the chosen engine must implement RestartableDelegateStorageEngine or the cast
    // throws ClassCastException.
    return ((RestartableDelegateStorageEngine) getStorageEngineForEncoding(encoding)).readBinaryKey(getEncoding(encoding));
  }

  @Override
  public ByteBuffer readBinaryValue(long encoding) {
    return ((RestartableDelegateStorageEngine) getStorageEngineForEncoding(encoding)).readBinaryValue(getEncoding(encoding));
  }

  @Override
  public boolean equalsBinaryKey(ByteBuffer probeKey, long encoding) {
    return ((RestartableDelegateStorageEngine) getStorageEngineForEncoding(encoding)).equalsBinaryKey(probeKey, getEncoding(encoding));
  }

  @Override
  public int readPojoHash(long encoding) {
    return ((RestartableDelegateStorageEngine) getStorageEngineForEncoding(encoding)).readPojoHash(getEncoding(encoding));
  }

  @Override
  public Long writeBinaryMapping(ByteBuffer[] binaryKey, ByteBuffer[] binaryValue, int pojoHash, int metadata) {
    StorageEngine<?, ?> engine = getStorageEngineForMetadata(metadata);
    // The raw encoding is meaningful only to the chosen engine; getEncodingForMetadata combines it
    // with the metadata so later reads through getStorageEngineForEncoding route back to that same
    // engine.
    Long rawEncoding = ((RestartableDelegateStorageEngine) engine).writeBinaryMapping(binaryKey, binaryValue, pojoHash, metadata);
    try {
      return getEncodingForMetadata(metadata, rawEncoding);
    } catch (IllegalArgumentException e) {
      engine.freeMapping(rawEncoding, pojoHash, false);
      return null;
    }
  }

  @Override
  public Lock readLock() {
    // Callers lock only the normal engine's lock, whichever engine a mapping lives in; the cast
    // fails if that engine is not a ReadWriteLock.
    return ((ReadWriteLock) normalEngine).readLock();
  }

  @Override
  public Lock writeLock() {
    return ((ReadWriteLock) normalEngine).writeLock();
  }
}
