/*
 * Base for messages that begin with a ProtocolOptions block. encode writes the options bytes;
 * decode lets the superclass decode first and then reads the options. Subclasses that call super
 * first therefore place their own fields after the options.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TransformedElement;
import com.zentario.desktop.counter.api.Counter;

public abstract class OptionalMessage
  extends TransformedElement
{
  ProtocolOptions options = null;
  
  public OptionalMessage(RdpSession context)
  {
    super(context);
  }
  
  @Override
  public void encode(PacketBuffer buf)
    throws Exception
  {
    buf.write(getOptions().toBytes());
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
    throws Exception
  {
    super.decode(buf, selector);
    
    getOptions().decode(buf, selector);
  }
  
  public ProtocolOptions getOptions()
  {
    if (this.options == null) {
      this.options = new ProtocolOptions(getContext());
    }
    return this.options;
  }
}
