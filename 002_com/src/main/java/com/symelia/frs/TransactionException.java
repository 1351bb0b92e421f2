package com.symelia.frs;

/**
 * A transaction could not be committed to the log.
 */
public class TransactionException extends Exception {

  /**
   * Used when the store has not been started.
   */
  public TransactionException(String message) {
    super(message);
  }

  /**
   * Wraps the I/O failure from writing or forcing the log.
   */
  public TransactionException(Throwable cause) {
    super(cause);
  }
}
