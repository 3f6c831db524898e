/*
 * AV pair with id 0x0008 whose value is an NtlmV2Response. encode, decode and toString all forward
 * to that single nested object.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.smb.ntlm.messages.NtlmV2Response;

import java.io.IOException;

public class AvSingleHostData extends AvPair
{
  NtlmV2Response singleHostData=null;

  public AvSingleHostData(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0008;
  }

  @Override
  public void encode(PacketBuffer pb) throws IOException
  {
    getSingleHostData().encode(pb);
  }

  @Override
  public void decode(byte[]ba,Counter c)
  {
    getSingleHostData().decode(ba,c);
  }

  @Override
  public String toString()
  {
    return getSingleHostData().toString();
  }

  /**
   * Creates the nested response on first use and keeps it. Decode therefore fills the same
   * instance that a later encode or toString reads, and none of them sees null.
   */
  public NtlmV2Response getSingleHostData()
  {
    if (singleHostData==null){
      singleHostData=new NtlmV2Response(getSession());
    }

    return singleHostData;
  }

}
