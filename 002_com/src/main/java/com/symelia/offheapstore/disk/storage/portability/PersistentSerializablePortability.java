package com.symelia.offheapstore.disk.storage.portability;

import com.symelia.offheapstore.disk.persistent.Persistent;
import com.symelia.offheapstore.storage.portability.SerializablePortability;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Serializable portability kept with a persistent store. Each encoding carries its own class descriptions, so data
 * written before a restart decodes after it with nothing saved beside it: there is no state to flush, close, persist
 * or bootstrap.
 */
public class PersistentSerializablePortability extends SerializablePortability implements Persistent {

  public PersistentSerializablePortability(ClassLoader loader) {
    super(loader);
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }

  /**
   * Persist writes nothing and bootstrap reads nothing, so the engine's stream stays in step
   * around this portability.
   */
  @Override
  public void persist(ObjectOutput output) {
  }

  @Override
  public void bootstrap(ObjectInput input) {
  }
}
