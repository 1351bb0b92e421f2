/*
 * A storage engine that also exposes a key-to-Boolean engine for pin flags and can copy mappings.
 */
package com.symelia.offheapstore.pinning;

import com.symelia.offheapstore.storage.StorageEngine;

public interface PinnableStorageEngine<K, V> extends StorageEngine<K, V> {
  
  StorageEngine<K, Boolean> getPinnedKeyEngine();
  
  Long copyMapping(int pojoHash, long fromAddress, int metadata);
}
