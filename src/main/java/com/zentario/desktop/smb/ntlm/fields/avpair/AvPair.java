/*
 * Base for every AV pair value type; each subclass supplies getAvId, which AvPairField writes
 * ahead of the value.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;

public abstract class AvPair extends OutboundPacket
{

  public AvPair(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  public abstract int getAvId();
}
