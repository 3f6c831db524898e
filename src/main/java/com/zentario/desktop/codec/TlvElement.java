package com.zentario.desktop.codec;

import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.Transformer;
import com.zentario.desktop.util.ByteBlock;

/**
 * Base class for messages transfered over the wire.
 */
public abstract class TlvElement extends OutboundPacket {
  public TlvElement(RdpSession session) {
    super(session);
  }

  /**
   * Called on every toBytes and decode. The returned transformer decides whether an instance is
   * reused.
   */
  public abstract Transformer createTransformer();

  protected int index = 0;

  /**
   * Overriding this method to return true makes decoding use the block's
   * backing array instead of a copy.
   */
  public boolean usesRawBytes() {
    return false;
  }

  @Override
  public byte[] toBytes() throws Exception {
    return createTransformer().transform(super.toBytes());
  }

  @Override
  public void decode(byte[] data, Counter c) throws Exception {
    createTransformer().writeBlock(data, c);
  }

  public byte[] accept(RdpMessageListener action) throws Exception {
    // The listener runs before serialization, so changes it makes appear in the returned bytes.
    action.handleRequest(this);
    return toBytes();
  }

  public void loadFrom(ByteBlock in, RdpMessageListener action) throws Exception {
    byte[] bytes = (usesRawBytes()) ? in.bytes : in.copyBytes();

    // cache the raw index
    index = in.length;
    // Decoding always starts at offset 0 of the chosen array. index is set before decode, so it
    // holds the block length even if decode throws.
    decode(bytes, newCursor());
    // Reached only when decode completed without throwing.
    action.onMessage(this);
  }

  public int getIndex() {
    return index;
  }
}
