package com.symelia.frs.object;

/**
 * An object whose state lives in a restart store under one identifier.
 */
public interface RestartableObject<I, K, V> {

  /**
   * The identifier under which the object is registered and its records are logged.
   */
  I getId();

  /**
   * The stripe that tracks this object's keys and receives its replayed entries.
   */
  ObjectManagerStripe<I, K, V> getObjectManagerStripe();
}
