/*
 * String AV pair with id 0x0001; all encoding comes from AvStringPair.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.RdpSession;

public class AvNbComputerName extends AvStringPair
{
  public AvNbComputerName(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public int getAvId()
  {
    return 0x0001;
  }
}
