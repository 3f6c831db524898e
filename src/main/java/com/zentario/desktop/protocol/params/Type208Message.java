/*
 * Fixed header whose type defaults to 208 and class-and-options to 0; all encoding and decoding
 * comes from FixedHeader.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.RdpSession;

public class Type208Message
  extends FixedHeader
{
  public Type208Message(RdpSession context)
  {
    super(context);
  }
  
  @Override
  public int defaultType()
  {
    return 208;
  }
  
  @Override
  public int defaultClassAndOptions()
  {
    return 0;
  }
}
