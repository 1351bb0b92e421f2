/*
 * Listener told of each recovered entry: getters that produce the key and value when called, plus
 * binary forms, metadata, hash and address.
 */
package com.symelia.offheapstore.storage.listener;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public interface RecoveryStorageEngineListener<K, V> extends StorageEngineListener<K, V> {

  void recovered(Callable<? extends K> keyGetter, Callable<? extends V> valueGetter, ByteBuffer key, ByteBuffer value, int metadata, int hash, long address);

}
