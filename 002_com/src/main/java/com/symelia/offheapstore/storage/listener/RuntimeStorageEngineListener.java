/*
 * Listener callbacks for runtime engine events: an entry written, an entry freed (flagging
 * removal), storage cleared, and an entry copied between addresses.
 */
package com.symelia.offheapstore.storage.listener;

import java.nio.ByteBuffer;

public interface RuntimeStorageEngineListener<K, V> extends StorageEngineListener<K, V> {

  void written(K key, V value, ByteBuffer binaryKey, ByteBuffer binaryValue, int metadata, int hash, long address);

  void freed(long address, int hash, ByteBuffer binaryKey, boolean removal);

  void cleared();

  void copied(int hash, long from, long to, int metadata);

}
