package com.symelia.offheapstore.storage.listener;

/**
 * Marker interface for internal storage engine listeners.
 *
 * @see RecoveryStorageEngineListener
 * @see RuntimeStorageEngineListener
 * @see ListenableStorageEngine
 *
 */
public interface StorageEngineListener<K, V> {

  
}
