package com.symelia.frs;

/**
 * Operations gathered for the restart store; commit appends them together, as one unit.
 */
public interface Transaction<I, K, V> {

  Transaction<I, K, V> put(I id, K key, V value);

  Transaction<I, K, V> remove(I id, K key);

  /**
   * Drops every key of the identifier.
   */
  Transaction<I, K, V> delete(I id);

  /**
   * Throws when the operations cannot be appended or forced to the log.
   */
  void commit() throws TransactionException;
}
