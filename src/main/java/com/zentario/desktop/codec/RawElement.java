/*
 * Packet element holding opaque bytes: decode takes everything from the cursor to the end of the
 * input as data, and encode writes data back unchanged.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class RawElement extends OutboundPacket {
  byte[] data = EMPTY_BYTES;

  public RawElement(RdpSession settings) {
    super(settings);
  }

  @Override
  public void encode(PacketBuffer stream) throws IOException {
    stream.write(getData());
  }

  @Override
  public void decode(byte[] data, Counter c) {
    setData(readBytes(data, c));
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }
}
