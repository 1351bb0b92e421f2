package com.symelia.offheapstore.storage.portability;

import java.nio.ByteBuffer;

/**
 * Portability functions provide a translation between on and off heap types.
 *
 * @param <T> the type to translate to on-heap form
 */
public interface Portability<T> {

  /**
   * Encode the supplied instance to its portable form.
   *
   * @param instance the instance to encode
   * @return a byte buffer containing the portable form of the supplied instance - this
   *         byte buffer instance ownership passes to the caller and can store the data as needed.  This
   *         includes the byte buffer being coupled to other byte buffers during storage or larger buffers.
   */
  ByteBuffer encode(T instance);

  /**
   * Decodes the supplied portable bytes returning a new instance.
   *
   * @param buffer portable bytes for a type T instance - this buffer is no longer needed after decoding and
   *        may be reclaimed as per the contract of the care provider that provided this buffer
   * @return a new instance of the type T initilized with the supplied portable bytes
   */
  T decode(ByteBuffer buffer);

  /**
   * Determine if the supplied instance equates to the instance encoded in the supplied portable
   * bytes.
   *
   * @param instance on-heap instance to compare
   * @param binary the binary form of the instance to compare
   * @return true if the two are perceived to be equivalent
   */
  boolean equals(Object instance, ByteBuffer binary);
}
