package com.symelia.offheapstore.disk.persistent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * State saved with persist must be readable by bootstrap, which replaces construction.
 */
public interface Persistent {
  
  /**
   * Flush the buffers of this object
   */
  void flush() throws IOException;

  /**
   * Close any resources held open by this object
   */
  void close() throws IOException;
  
  /**
   * Write the internal state to a stream to be saved elsewhere.  The
   * data saved should be that required to recreate the state of {@code this}
   * by a later call to {@link #bootstrap}.
   * @param output the stream to write the state to
   */
  void persist(ObjectOutput output) throws IOException;

  /**
   * Reinitialize {@code this} with state previously written with a call to
   * {@link #persist}.  This method is called instead of the standard constructor.
   * @param input the stream to read the state from
   */
  void bootstrap(ObjectInput input) throws IOException;
  
}
