package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.storage.HalfStorageEngine;

/**
 * Extension of a half storage engine that is also persistent.
 */
public interface PersistentHalfStorageEngine<T> extends HalfStorageEngine<T>, Persistent {
}
