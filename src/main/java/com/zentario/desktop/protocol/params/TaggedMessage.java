/*
 * Adds a tag byte after the protocol options, preceded by one identifier byte that buildHeader
 * builds. decode skips that identifier byte without checking it and then reads the tag.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public abstract class TaggedMessage
  extends OptionalMessage
{
  int tag = defaultTag();
  
  public TaggedMessage(RdpSession context)
  {
    super(context);
  }
  
  public abstract int defaultTag();
  
  @Override
  public void encode(PacketBuffer buf)
    throws Exception
  {
    super.encode(buf);
    
    buf.write(buildHeader(1, 1, 31, intToByteArray(getTag())));
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
    throws Exception
  {
    super.decode(buf, selector);
    
    // Steps past the identifier byte that encode writes before the tag.
    selector.getAndIncrement();
    
    setTag(readByteValue(buf, selector));
  }
  
  @Override
  public byte[] buildHeader(int clazz, int encoded, int tag, byte[] data)
  {
    byte[] out = new byte[1 + data.length];
    // Packs two class bits, one encoded bit and five tag bits; the call in encode with 1, 1 and 31
    // gives 64 + 32 + 31 = 127.
    out[0] = intToByte(((clazz & 0x3) << 6) + ((encoded & 0x1) << 5) + (tag & 0x1F));
    System.arraycopy(data, 0, out, 1, data.length);
    return out;
  }
  
  public int getTag()
  {
    return this.tag;
  }
  
  public void setTag(int tag)
  {
    this.tag = tag;
  }
}
