package com.symelia.offheapstore.exceptions;

/**
 * Thrown when a mapping cannot be stored, even after evicting what could be evicted.
 */
public class OversizeMappingException extends RuntimeException {

  /**
   * Kept fixed so that serialized instances read back while the class stays compatible.
   */
  private static final long serialVersionUID = 1L;

  public OversizeMappingException() {
    super();
  }

  public OversizeMappingException(String message) {
    super(message);
  }
}
