/*
 * Channel data message whose packed type defaults to 26; all behavior comes from DataPartMessage.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.RdpSession;

public class Type26Message
  extends DataPartMessage
{
  public Type26Message(RdpSession context)
  {
    super(context);
  }
  
  @Override
  public int defaultType()
  {
    return 26;
  }
}
