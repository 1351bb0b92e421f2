package com.symelia.offheapstore.util;

/**
 * A generic factory
 *
 * @param <T> the type that this factory creates.
 */
public interface Factory<T> {

  /**
   * Called once per instance wanted. No thread-safety rule is set here.
   */
  T newInstance();

}
