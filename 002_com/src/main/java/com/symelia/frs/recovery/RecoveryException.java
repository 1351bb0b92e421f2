package com.symelia.frs.recovery;

/**
 * The log could not be read back at startup.
 */
public class RecoveryException extends Exception {

  /**
   * Carries the log file name and the underlying I/O failure.
   */
  public RecoveryException(String message, Throwable cause) {
    super(message, cause);
  }
}
