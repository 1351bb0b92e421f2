package com.symelia.frs.action;

import com.symelia.frs.log.LSNEventListener;

import java.nio.ByteBuffer;

/**
 * The fundamental operation in the FRS
 */
public interface Action extends LSNEventListener{
  
  /**
   * Once the action is complete and is durable this method will
   * be called.
   * 
   * @param lsn the lsn becoming totally durable
   */
  @Override
  public void record(long lsn);
  
  /**
   * Replay the Action based on the LSN
   * 
   * @param lsn the lsn assigned to replay
   */
  public void replay(long lsn);
  
  /**
   * Encode the action with the given codec
   * 
   * @param codec the codec to use for getPayload
   * @return buffer array that is the encoded value of the Action
   */
  public ByteBuffer[] getPayload(ActionCodec codec);
}
