package net.sf.ehcache.store.restartability;

import com.symelia.frs.RestartStore;
import com.symelia.frs.RestartStoreException;
import com.symelia.frs.Snapshot;
import com.symelia.frs.Transaction;
import com.symelia.frs.TransactionException;
import com.symelia.frs.recovery.RecoveryException;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * A restart store on which a thread may open a controlled transaction around several operations. Inside it the
 * thread's transactions reach the log as each commits, in the order their callers hold the cache's locks, so that
 * another thread's later operation on the same key is logged after them; only the wait for the disk is left to
 * {@link #commitControlledTransaction()}, once for all of them, when any asked for it.
 */
public class ControlledTransactionRestartStore<I, K, V> implements RestartStore<I, K, V> {

  private final RestartStore<I, K, V> delegate;
  private final ThreadLocal<Controlled> controlled = new ThreadLocal<Controlled>();

  public ControlledTransactionRestartStore(RestartStore<I, K, V> delegate) {
    this.delegate = delegate;
  }

  /**
   * Opens, or nests in, the thread's controlled transaction.
   */
  public void beginControlledTransaction(boolean synchronous) {
    Controlled current = controlled.get();
    if (current == null) {
      current = new Controlled();
      controlled.set(current);
    }
    // Depth counts the nesting. Only the outermost commit does the work.
    current.depth++;
    // Once any level asks for a synchronous wait, the outermost commit waits.
    current.synchronous |= synchronous;
  }

  /**
   * Closes the thread's controlled transaction; the outermost close waits for the disk if a synchronous operation
   * was made in it.
   */
  public void commitControlledTransaction() throws TransactionException {
    Controlled current = controlled.get();
    if (--current.depth > 0) {
      return;
    }
    // State is cleared before the wait, so a failed wait still leaves the thread with no open
    // controlled transaction.
    controlled.remove();
    // A controlled transaction that wrote nothing skips the wait, even if it is synchronous.
    if (current.synchronous && current.written) {
      try {
        // Taking and closing a snapshot serves as the one wait for everything written inside.
        delegate.snapshot().close();
      } catch (RestartStoreException e) {
        throw new TransactionException(e);
      } catch (IOException e) {
        throw new TransactionException(e);
      }
    }
  }

  @Override
  public Transaction<I, K, V> beginTransaction(boolean requestWait) {
    Controlled current = controlled.get();
    if (current == null) {
      return delegate.beginTransaction(requestWait);
    }
    // The caller's wait is recorded and deferred, and the delegate's transaction commits without
    // waiting.
    current.written = true;
    current.synchronous |= requestWait;
    return delegate.beginTransaction(false);
  }

  @Override
  public Transaction<I, K, V> beginAutoCommitTransaction(boolean requestWait) {
    // Auto-commit transactions are not controlled, so their wait goes straight to the delegate.
    return delegate.beginAutoCommitTransaction(requestWait);
  }

  @Override
  public Future<Void> startup() throws InterruptedException, RecoveryException {
    return delegate.startup();
  }

  @Override
  public void shutdown() throws InterruptedException {
    delegate.shutdown();
  }

  @Override
  public Snapshot snapshot() throws RestartStoreException {
    return delegate.snapshot();
  }

  /**
   * This is per-thread state, so one thread's nesting never affects another's.
   */
  private static final class Controlled {
    int depth;
    boolean synchronous;
    boolean written;
  }
}
