/*
 * String AV pair with id 0x0003; AvStringPair does all of the UTF-16LE encoding and decoding.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.RdpSession;

public class AvDnsComputerName extends AvStringPair
{
  public AvDnsComputerName(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0003;
  }
}
