/*
 * One AV pair, id 0x000a, whose value is an opaque block of channel-binding bytes copied to and
 * from the wire as is.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class AvChannelBindings extends AvPair
{

  /**
   * Starts from DEFAULT_CHANNEL_BINDINGS, so encode writes that block when no value was set.
   */
  byte[]channelBindings=DEFAULT_CHANNEL_BINDINGS;

  public AvChannelBindings(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x000a;
  }

  @Override
  public void encode(PacketBuffer pb) throws IOException
  {
    pb.write(getChannelBindings());
  }

  @Override
  public void decode(byte[]ba,Counter c)
  {
    // Takes its bytes from the array it is given; AvPairField hands in only this pair's own value
    // bytes with a fresh cursor.
    setChannelBindings(readBytes(ba,c));
  }

  public byte[] getChannelBindings()
  {
    return channelBindings;
  }

  public void setChannelBindings(byte[]ba)
  {
    channelBindings=ba;
  }
}
