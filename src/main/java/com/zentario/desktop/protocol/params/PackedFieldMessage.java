/*
 * Adds one byte after the protocol options that packs a type in the upper six bits above two low
 * bits. The type defaults to the subclass's defaultType(), which runs during field initialization,
 * and decode replaces both parts from the byte it reads.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public abstract class PackedFieldMessage
  extends OptionalMessage
{
  int lowBits = 0;
  int type = defaultType();
  
  public PackedFieldMessage(RdpSession context)
  {
    super(context);
  }
  
  public abstract int defaultType();
  
  @Override
  public void encode(PacketBuffer buf)
    throws Exception
  {
    super.encode(buf);
    
    // type in the upper six bits, low bits in the lowest two
    buf.write(intToByteArray((getType() << 2) + (getLowBits() & 0x3)));
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
    throws Exception
  {
    super.decode(buf, selector);
    
    int b = readByteValue(buf, selector);
    
    // For byte 0x64 this yields type 25 and low bits 0, matching encode's (25 << 2) + 0.
    setType(b >> 2);
    setLowBits(b & 0x3);
  }
  
  public int getType()
  {
    return this.type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public int getLowBits()
  {
    return this.lowBits;
  }
  
  public void setLowBits(int lowBits)
  {
    this.lowBits = lowBits;
  }
}
