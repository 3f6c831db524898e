/*
 * String AV pair with id 0x0002; all encoding comes from AvStringPair.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.RdpSession;

public class AvNbDomainName extends AvStringPair
{
  public AvNbDomainName(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0002;
  }
}
