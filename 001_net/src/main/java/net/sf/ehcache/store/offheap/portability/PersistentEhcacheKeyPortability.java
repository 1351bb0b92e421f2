/*
 * Key portability whose delegate is a PersistentSerializablePortability. flush, close, persist and
 * bootstrap each cast the inherited serializablePortability to Persistent and forward to it, so
 * callers reach the delegate's persistence calls through this key portability.
 */
package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.disk.persistent.Persistent;
import com.symelia.offheapstore.disk.persistent.PersistentPortability;
import com.symelia.offheapstore.disk.storage.portability.PersistentSerializablePortability;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class PersistentEhcacheKeyPortability
    extends
    EhcacheKeyPortability
    implements
    PersistentPortability<Serializable> {

  public PersistentEhcacheKeyPortability() {
    // This is the only constructor, so every instance is built on a persistent delegate.
    super(new PersistentSerializablePortability());
  }

  @Override
  public void flush() throws IOException {
    ((Persistent) serializablePortability).flush();
  }

  @Override
  public void close() throws IOException {
    ((Persistent) serializablePortability).close();
  }

  @Override
  public void persist(ObjectOutput output) throws IOException {
    ((Persistent) serializablePortability).persist(output);
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    ((Persistent) serializablePortability).bootstrap(input);
  }

}
