/*
 * Key portability whose persistence lifecycle (flush, close, persist, bootstrap) is passed
 * straight to the inherited serializablePortability. The constructor always sets that delegate to
 * a PersistentSerializablePortability, so every cast to Persistent below holds for instances built
 * here.
 */
package net.sf.ehcache.store.offheap.portability;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import net.sf.ehcache.config.CacheConfiguration;

import com.symelia.offheapstore.disk.persistent.Persistent;
import com.symelia.offheapstore.disk.persistent.PersistentPortability;
import com.symelia.offheapstore.disk.storage.portability.PersistentSerializablePortability;

/**
 * {@link Persistent persistent} variant of the {@link EhcacheKeyPortability}.
 */
public class PersistentEhcacheKeyPortability extends EhcacheKeyPortability implements PersistentPortability<Serializable> {
  
  public PersistentEhcacheKeyPortability(CacheConfiguration cacheConfig) {
    // The delegate gets the cache configuration's class loader. It is the single object that each
    // of the four Persistent methods casts and forwards to.
    super(new PersistentSerializablePortability(cacheConfig.getClassLoader()));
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
