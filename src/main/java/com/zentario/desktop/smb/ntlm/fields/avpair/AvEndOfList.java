/*
 * Marks the end of an AV pair list with id 0x0000. It carries no value, so it writes and reads
 * nothing and prints as an empty string.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class AvEndOfList extends AvPair
{
  public AvEndOfList(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0000;
  }

  @Override
  public void encode(PacketBuffer pb)
  {}

  @Override
  public void decode(byte[]ba,Counter c)
  {}

  @Override
  public String toString()
  {
    return "";
  }
}
