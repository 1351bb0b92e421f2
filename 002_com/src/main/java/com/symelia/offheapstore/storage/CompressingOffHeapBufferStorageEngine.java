/*
 * Extends the off-heap buffer storage engine so that every freed mapping is followed by one
 * compaction attempt. When occupied memory drops below 75% of the last used address, the mapping
 * at the last used pointer is copied. If the copy lands at a lower address and the owner accepts
 * the new encoding, the old location is freed. The static factories capture constructor arguments
 * so that each newInstance call builds a fresh engine with the same settings.
 */
package com.symelia.offheapstore.storage;

import com.symelia.offheapstore.paging.PageSource;
import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.util.Factory;

public class CompressingOffHeapBufferStorageEngine<K, V> extends OffHeapBufferStorageEngine<K, V> {

  /**
   * Fixed page size variant, where each newInstance call builds a new engine from the captured
   * arguments.
   */
  public static <K, V> Factory<CompressingOffHeapBufferStorageEngine<K, V>> createCompressingFactory(final PointerSize width, final PageSource source, final int pageSize,
      final Portability<? super K> keyPortability, final Portability<? super V> valuePortability, final boolean thief, final boolean victim) {
    return new Factory<CompressingOffHeapBufferStorageEngine<K, V>>() {
      @Override
      public CompressingOffHeapBufferStorageEngine<K, V> newInstance() {
        return new CompressingOffHeapBufferStorageEngine<K, V>(width, source, pageSize, keyPortability, valuePortability, thief, victim);
      }
    };
  }

  /**
   * Variant with separate initial and maximal page sizes, with the arguments forwarded unchanged.
   */
  public static <K, V> Factory<CompressingOffHeapBufferStorageEngine<K, V>> createCompressingFactory(final PointerSize width, final PageSource source, final int initialPageSize,
      final int maximalPageSize, final Portability<? super K> keyPortability,  final Portability<? super V> valuePortability, final boolean thief, final boolean victim) {
    return new Factory<CompressingOffHeapBufferStorageEngine<K, V>>() {
      @Override
      public CompressingOffHeapBufferStorageEngine<K, V> newInstance() {
        return new CompressingOffHeapBufferStorageEngine<K, V>(width, source, initialPageSize, maximalPageSize, keyPortability, valuePortability, thief, victim);
      }
    };
  }

  /**
   * Compaction runs only while occupied bytes divided by the last used address is below this
   * ratio.
   */
  private static final float COMPRESS_THRESHOLD = 0.75f;

  public CompressingOffHeapBufferStorageEngine(PointerSize width, PageSource source, int pageSize,
      Portability<? super K> keyPortability,  Portability<? super V> valuePortability) {
    super(width, source, pageSize, keyPortability, valuePortability);
  }

  public CompressingOffHeapBufferStorageEngine(PointerSize width, PageSource source, int initialPageSize,
      int maximalPageSize, Portability<? super K> keyPortability,  Portability<? super V> valuePortability) {
    super(width, source, initialPageSize, maximalPageSize, keyPortability, valuePortability);
  }

  public CompressingOffHeapBufferStorageEngine(PointerSize width, PageSource source, int pageSize,
      Portability<? super K> keyPortability, Portability<? super V> valuePortability, boolean thief, boolean victim) {
    super(width, source, pageSize, keyPortability, valuePortability, thief, victim);
  }

  public CompressingOffHeapBufferStorageEngine(PointerSize width, PageSource source, int initialPageSize,
      int maximalPageSize, Portability<? super K> keyPortability,  Portability<? super V> valuePortability, boolean thief, boolean victim) {
    super(width, source, initialPageSize, maximalPageSize, keyPortability, valuePortability, thief, victim);
  }

  /**
   * The parent frees first so that the occupancy check in compress sees the reduced usage.
   */
  @Override
  protected void free(long address) {
    super.free(address);
    compress();
  }

  /**
   * When occupancy falls below the threshold, rewrites the last mapping into a lower
   * free address and frees its old location.
   */
  private boolean compress() {
    // For example, 600 occupied bytes over a last address of 1000 gives 0.6, so compaction runs.
    // If both are zero, the result is NaN, which compares false, so nothing moves.
    float occupation = (float)storageArea.getOccupiedMemory() / (float)storageArea.getLastUsedAddress();
    if (occupation < COMPRESS_THRESHOLD) {
      long lastAddress = storageArea.getLastUsedPointer();
      // The hash is read from the stored key so that the owner can find the table entry whose
      // encoding must change.
      int hashCode = readKeyHash(lastAddress);
      // A null result means the copy could not be allocated, so the mapping stays where it is.
      Long compressed = writeMappingBuffers(readKeyBuffer(lastAddress), readValueBuffer(lastAddress), hashCode);
      if (compressed == null) {
        return false;
      } else if (compressed < lastAddress && owner.updateEncoding(hashCode, lastAddress, compressed, -1L)) {
        // super.free is used instead of this.free so that releasing the old slot does not start
        // another compress round.
        super.free(lastAddress);
        return true;
      } else {
        // The copy is discarded, so the owner keeps referencing the original address and no
        // duplicate remains.
        super.free(compressed);
        return false;
      }
    } else {
      return false;
    }
  }
}
