/*
 * Element portability whose serializable delegate is a PersistentSerializablePortability built
 * from the cache's class loader, so flush, close, persist and bootstrap are all forwarded to that
 * delegate.
 */
package net.sf.ehcache.store.offheap.portability;

import com.symelia.offheapstore.disk.persistent.Persistent;
import com.symelia.offheapstore.disk.persistent.PersistentPortability;
import com.symelia.offheapstore.disk.storage.portability.PersistentSerializablePortability;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

public class PersistentEhcacheElementPortability extends EhcacheElementPortability implements PersistentPortability<Element> {

  public PersistentEhcacheElementPortability(CacheConfiguration cacheConfiguration) {
    super(new PersistentSerializablePortability(cacheConfiguration.getClassLoader()), cacheConfiguration);
  }

  /**
   * Each forwarding call casts the inherited delegate to Persistent and relies on the
   * constructor's delegate implementing that interface.
   */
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
