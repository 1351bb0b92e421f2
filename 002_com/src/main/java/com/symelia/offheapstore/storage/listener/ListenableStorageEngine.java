/*
 * Lets a storage engine accept listeners typed for its keys, values or their supertypes.
 */
package com.symelia.offheapstore.storage.listener;

public interface ListenableStorageEngine<K, V> {

  void registerListener(StorageEngineListener<? super K, ? super V> listener);
  
}
