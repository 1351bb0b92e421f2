package com.symelia.frs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Represents the snapshot of files and the related state of the 
 * RestartStore. 
 */
public interface Snapshot extends Closeable, Iterator<File> {
  /**
   * Close the snapshot releasing any resources and 
   * allowing the RestartStore to clean the stream. 
   * Depending upon the time required to process the files
   * cleaning may be delayed until just before access
   * would be received. 
   * 
   * @throws IOException
   */
  @Override
  public void close() throws IOException;
}
