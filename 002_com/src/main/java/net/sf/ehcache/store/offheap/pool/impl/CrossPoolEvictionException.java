package net.sf.ehcache.store.offheap.pool.impl;

/**
 * Thrown by the pool evictor when space should be freed in other participants of the pool rather than in the
 * requesting one; the requestor frees it through the evictor and retries.
 */
public final class CrossPoolEvictionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public static final CrossPoolEvictionException INSTANCE = new CrossPoolEvictionException();

  private CrossPoolEvictionException() {
    // Suppression and the stack trace are off, so the one shared instance records nothing from
    // whoever throws it.
    super("Space must be freed in another participant of the pool", null, false, false);
  }
}
