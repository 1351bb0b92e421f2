package com.symelia.frs.object;

/**
 * A live entry offered for compaction, in the form it has in the log.
 */
public interface ObjectManagerEntry<I, K, V> {

  I getId();

  K getKey();

  V getValue();

  /**
   * The LSN of the record that last wrote this key.
   */
  long getLsn();
}
