/*
 * String AV pair with id 0x0005; all encoding comes from AvStringPair.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.RdpSession;

public class AvDnsTreeName extends AvStringPair
{
  public AvDnsTreeName(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0005;
  }
}
