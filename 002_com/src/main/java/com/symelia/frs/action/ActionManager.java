package com.symelia.frs.action;

import com.symelia.frs.log.LogRecord;

import java.util.concurrent.Future;

/**
 * Routes actions to the log and rebuilds actions from log records.
 */
public interface ActionManager {
  
  /**
   * Called for the Action to attach Actions to be processed during the Sync Stage
   * 
   * @param action the action to process
   * @return a future for the SyncStage
   */
  Future<Void> syncHappened(Action action);

  /**
   * Called upon starting processing.
   * 
   * @param action the action to process.
   * @return a future for the storage entry.
   */
  Future<Void> happened(Action action);
  
  /**
   * Turns a log record into an action.
   * 
   * @param logRecord the log record to process
   * @return return an action
   */
  Action extract(LogRecord logRecord);
}
