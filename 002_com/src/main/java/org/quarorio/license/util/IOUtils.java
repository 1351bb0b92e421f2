package org.quarorio.license.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtils {

  /**
   * Closes the stream if there is one, ignoring a failure to close.
   */
  public static void closeQuietly(Closeable closeable) {
    // Null is accepted for streams that never opened. Only IOException is swallowed below.
    if (closeable == null) { return; }
    try {
      closeable.close();
    } catch (IOException e) {
      // nothing left to do with it
    }
  }
}
