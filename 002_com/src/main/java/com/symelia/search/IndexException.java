package com.symelia.search;

/**
 * Thrown when the index cannot carry out an operation.
 */
public class IndexException extends Exception {

  public IndexException(String message) {
    super(message);
  }

  /**
   * Carries the IOException of a failed index operation as its cause.
   */
  public IndexException(String message, Throwable cause) {
    super(message, cause);
  }
}
