/*
 * Declares the store's entry points: startup returns a Future and may throw RecoveryException,
 * transactions come in explicit or auto-commit form, and snapshot may fail.
 */
package com.symelia.frs;

import com.symelia.frs.recovery.RecoveryException;

import java.util.concurrent.Future;

public interface RestartStore<I, K, V> {
  
  Future<Void> startup() throws InterruptedException, RecoveryException;

  void shutdown() throws InterruptedException;

  Transaction<I, K, V> beginTransaction(boolean requestWait);
  
  Transaction<I, K, V> beginAutoCommitTransaction(final boolean requestWait);
  
  Snapshot snapshot() throws RestartStoreException;
  
}
