/*
 * Three option values (version, mask and flag bits) are written one after another with
 * intToByteArray and read back as three single bytes in the same order. Their defaults are 2, 240
 * and 128, and a decode overwrites all three.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class ProtocolOptions
  extends OutboundPacket
{
  int version = 2;
  int mask = 240;
  int flagBits = 128;
  
  public ProtocolOptions(RdpSession context)
  {
    super(context);
  }
  
  @Override
  public void encode(PacketBuffer buf)
    throws IOException
  {
    // This order must stay in step with decode, because the fields carry no tags.
    buf.write(intToByteArray(getVersion()));
    buf.write(intToByteArray(getMask()));
    buf.write(intToByteArray(getFlagBits()));
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
  {
    setVersion(readByteValue(buf, selector));
    
    setMask(readByteValue(buf, selector));
    
    setFlagBits(readByteValue(buf, selector));
  }
  
  public int getVersion()
  {
    return this.version;
  }
  
  public void setVersion(int version)
  {
    this.version = version;
  }
  
  public int getMask()
  {
    return this.mask;
  }
  
  public void setMask(int mask)
  {
    this.mask = mask;
  }
  
  public int getFlagBits()
  {
    return this.flagBits;
  }
  
  public void setFlagBits(int flagBits)
  {
    this.flagBits = flagBits;
  }
}
