/*
 * AV pair with id 0x0006 whose value is one flags integer. It is written with the quad helper and
 * read back with readLongLow. toString adds a readable description for three known values.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class AvFlags extends AvPair
{
  /**
   * Defaults to 2, the value toString describes as the client supplying a MIC.
   */
  int flags=2;

  public AvFlags(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0006;
  }

  @Override
  public void encode(PacketBuffer pb) throws IOException
  {
    pb.write(intToBytesQuad(getFlags(),true));
  }

  @Override
  public void decode(byte[]ba,Counter c)
  {
    setFlags(readLongLow(ba,c,true));
  }

  @Override
  public String toString()
  {
    String s="";

    // Only the values 1, 2 and 4 have a description; any other value shows the number alone.
    if (getFlags()==1){
      s="Client that the account authentication is constrained.";
    }
    else if (getFlags()==2){
      s="Client is providing message integrity in the MIC field in the AUTHENTICATE_MESSAGE.";
    }
    else if (getFlags()==4){
      s="Client is providing a target SPN generated from an untrusted source.";
    }

    // The description is joined with no space, so flags 2 gives "Value: Flags = 2.Client is
    // providing...". Flags 3 gives just "Value: Flags = 3." because a combination of bits matches
    // none of the exact checks.
    s="Value: Flags = "+getFlags()+"."+(isValidString(s)?s:"");

    return s;
  }

  public int getFlags()
  {
    return flags;
  }

  public void setFlags(int flags)
  {
    this.flags=flags;
  }
}
