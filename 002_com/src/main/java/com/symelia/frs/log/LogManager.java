package com.symelia.frs.log;

import com.symelia.frs.Snapshot;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Ordered log of records with LSNs; access before startup fails.
 */
public interface LogManager {
  
  /**
   * Returns the current LSN of the very last successsful 
   * write to the Log. This is the same LSN function as the 
   * LSNEventListener which targets individual write positions.
   * 
   * @return used to overshoot recovery with making sure
   *  it is safe to offer a callback mechanism to restartStore
   */
  long currentLsn();
  
  /**
   * Sets the lsn at which the lowest LSN must be to allow 
   * cleaning and old log files to be destroyed.
   * 
   * @param lsn The lowest LSN needed.
   */
  void updateLowestLsn(long lsn);
  
  /**
   * @return The lowest LSN set requiring older log files to be kept
   */
  long lowestLsn();
  

  /**
   * Starting the FRS may be delayed or conducted lazily.  LogManager access
   * before startup will fail.
   * @return
   */
  Iterator<LogRecord> startup();

  /**
   * Stopping or pausing the FRS may be delayed or conducted lazily.  LogManager access
   * after shutdown may fail.
   */
  void shutdown();

  /**
   * Append with waiting for flush. This is the method that should be used
   * for append as it guarantees the flush is complete before returning.
   * 
   * @param action the record
   */
  Future<Void> append(LogRecord action);
  
  /**
   * Append with waiting for sync to storage. This mechanism is less 
   * performant than just leveraging flush for performance reasons. 
   * Due to the requirement that it journal, it has overlapping IO 
   * requirements and sync requires direct force() of the transaction
   * log.
   * @param action
   * @return
   */
  Future<Void> appendAndSync(LogRecord action);

  /**
   * Returns the point in time copy of the transaction journal that
   * represents a durable restorable checkpoint of the transactional
   * log.
   * 
   * @return set of files that may be used/copied
   * @throws java.util.concurrent.ExecutionException wraps the IOException that prevents creation
   * @throws InterruptedException
   */
  public Snapshot snapshot() throws ExecutionException, InterruptedException;
}
