package com.symelia.offheapstore.storage;

/**
 * Width of the encodings a storage engine hands out, which bounds the addresses it may use.
 */
public enum PointerSize {
  /**
   * Encodings of this width are ints, so no address may pass Integer.MAX_VALUE.
   */
  INT(Integer.MAX_VALUE);

  private final long maximumAddress;

  PointerSize(long maximumAddress) {
    this.maximumAddress = maximumAddress;
  }

  /**
   * @return the highest address an encoding of this width can hold
   */
  public long maximumAddress() {
    return maximumAddress;
  }
}
