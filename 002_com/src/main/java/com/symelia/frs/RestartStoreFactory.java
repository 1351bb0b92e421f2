package com.symelia.frs;

import com.symelia.frs.object.ObjectManager;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Builds restart stores.
 */
public final class RestartStoreFactory {

  /**
   * Static factory only; never instantiated.
   */
  private RestartStoreFactory() {
  }

  /**
   * A store whose log lives in the given (existing) directory. Identifiers, keys and values must be
   * ByteBuffers. No property is read yet.
   */
  public static <I, K, V> RestartStore<I, K, V> createStore(ObjectManager<I, K, V> objectManager, File directory,
      Properties properties) throws IOException, RestartStoreException {
    // Throws IOException when the log file cannot be opened or created.
    return new LogRestartStore<I, K, V>(objectManager, directory);
  }
}
