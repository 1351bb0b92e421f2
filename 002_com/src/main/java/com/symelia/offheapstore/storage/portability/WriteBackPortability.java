package com.symelia.offheapstore.storage.portability;

import java.nio.ByteBuffer;

/**
 * Portability function that supports a write back API.
 *
 * @param <T> the type to translate to on-heap form and (possibly) back again
 */
public interface WriteBackPortability<T> extends Portability<T> {

  /**
   * Decodes the supplied portable bytes returning a new instance, write back supported.
   * @param buffer portable bytes for a type T instance - this buffer is no longer needed after decoding and
   *        may be reclaimed as per the contract of the care provider that provided this buffer
   * @param context support for the write back API
   * @return a new instance of the type T initialized with the supplied portable bytes
   */
  T decode(ByteBuffer buffer, WriteContext context);

}
