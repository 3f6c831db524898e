/*
 * String AV pair with id 0x0004; all encoding comes from AvStringPair.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.RdpSession;

public class AvDnsDomainName extends AvStringPair
{
  public AvDnsDomainName(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0004;
  }
}
