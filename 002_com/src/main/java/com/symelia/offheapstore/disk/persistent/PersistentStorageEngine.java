package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.storage.StorageEngine;

/**
 * Extension of {@link StorageEngine} that is also persistent.
 */
public interface PersistentStorageEngine<K, V> extends StorageEngine<K, V>, Persistent {
}
