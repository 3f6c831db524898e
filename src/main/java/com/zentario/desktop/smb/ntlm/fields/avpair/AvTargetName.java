/*
 * String AV pair with id 0x0009; all encoding comes from AvStringPair.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.RdpSession;

public class AvTargetName extends AvStringPair
{
  public AvTargetName(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0009;
  }
}
