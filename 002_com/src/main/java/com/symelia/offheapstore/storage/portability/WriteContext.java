/*
 * Write-back hook passed to decode: sets long values at positions, then flushes.
 */
package com.symelia.offheapstore.storage.portability;

public interface WriteContext {

  void setLong(int position, long value);

  void flush();

}
