/*
 * AV pair with id 0x0007 whose value is a TimestampField; encoding, decoding and printing all go
 * through that one nested field.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.client.rdp.core.codec.smb.types.data.time.TimestampField;

import java.io.IOException;

public class AvTimestamp extends AvPair
{
  TimestampField timestamp=null;

  public AvTimestamp(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0007;
  }

  @Override
  public void encode(PacketBuffer pb) throws IOException
  {
    getTimestamp().encode(pb);
  }

  @Override
  public void decode(byte[]ba,Counter c)
  {
    getTimestamp().decode(ba,c);
  }

  @Override
  public String toString()
  {
    return getTimestamp().toString();
  }

  /**
   * Builds the field on first call and reuses it afterwards. A decode followed by an encode
   * therefore writes back the decoded time, and no caller gets null.
   */
  public TimestampField getTimestamp()
  {
    if (timestamp==null)
      timestamp=new TimestampField(getSession());

    return timestamp;
  }

}
