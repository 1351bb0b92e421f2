package com.symelia.offheapstore.disk.persistent;

import com.symelia.offheapstore.storage.portability.Portability;

/**
 * A portability extension that also extends the Persistent interface.
 */
public interface PersistentPortability<T> extends Portability<T>, Persistent {
}
