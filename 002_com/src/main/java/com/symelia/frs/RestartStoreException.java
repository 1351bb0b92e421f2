package com.symelia.frs;

/**
 * The restart store could not be built or could not perform a store-wide operation.
 */
public class RestartStoreException extends Exception {

  /**
   * Wraps the I/O failure, such as forcing the log for a snapshot.
   */
  public RestartStoreException(Throwable cause) {
    super(cause);
  }
}
