package com.symelia.offheapstore.storage.restartable;

import com.symelia.offheapstore.storage.portability.Portability;
import com.symelia.offheapstore.storage.portability.WriteBackPortability;
import com.symelia.offheapstore.storage.portability.WriteContext;

import java.nio.ByteBuffer;

/**
 * Encodes a {@link LinkedNode} as its header followed by the value in the value portability's form. Nodes decoded
 * with a write context write their LSN and links back through it.
 */
public class LinkedNodePortability<T> implements WriteBackPortability<LinkedNode<T>> {

  private final Portability<T> valuePortability;

  public LinkedNodePortability(Portability<T> valuePortability) {
    this.valuePortability = valuePortability;
  }

  @Override
  public ByteBuffer encode(LinkedNode<T> node) {
    // A node read back is decoded and then re-encoded, so the value's bytes go through the value
    // portability twice.
    return LinkedNode.encode(valuePortability.encode(node.getValue()), node.getLsn(), node.getPrevious(), node.getNext(), node.getMetadata());
  }

  @Override
  public LinkedNode<T> decode(ByteBuffer buffer) {
    // A node decoded without a context must not have its setters called.
    return decode(buffer, null);
  }

  @Override
  public LinkedNode<T> decode(ByteBuffer buffer, WriteContext context) {
    return new LinkedNode<T>(buffer, valuePortability, context);
  }

  @Override
  public boolean equals(Object instance, ByteBuffer binary) {
    // Only values are compared. LSN, links and metadata are ignored.
    return instance instanceof LinkedNode<?> && ((LinkedNode<?>) instance).getValue().equals(decode(binary).getValue());
  }
}
