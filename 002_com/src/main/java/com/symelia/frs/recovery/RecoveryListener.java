package com.symelia.frs.recovery;

/**
 * The RecoveryListener allows the RestartStore to be notified
 * when recovery is complete and it may be accessed.
 */
public interface RecoveryListener {
  /**
   * The Recovery Listener has received the recovery event
   */
  public void recovered();
}
