/*
 * Channel data message whose packed type defaults to 25; all behavior comes from DataPartMessage.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.RdpSession;

public class Type25Message
  extends DataPartMessage
{
  public Type25Message(RdpSession context)
  {
    super(context);
  }
  
  @Override
  public int defaultType()
  {
    return 25;
  }
}
