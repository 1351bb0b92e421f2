/*
 * Log entry carrying a settable LSN and its payload as buffers.
 */
package com.symelia.frs.log;

import java.nio.ByteBuffer;

public interface LogRecord {
  long getLsn();

  void updateLsn(long lsn);

  ByteBuffer[] getPayload();
}
