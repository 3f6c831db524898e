/*
 * Holds a pointer to a payload stored elsewhere in a message: its length, the space set aside for
 * it, and its offset. encode and decode handle the three values in the same order (length,
 * allocated space, offset), so a decoded pointer re-encodes in the same layout. setValues fills
 * all three at once before an encode.
 */
package com.zentario.desktop.smb.ntlm.fields;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class BufferPointer extends OutboundPacket
{

  int length=0;
  int allocatedSpace=0;
  int offset=0;

  public BufferPointer(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public void encode(PacketBuffer pb) throws IOException
  {
    // The true flag is passed here and in decode alike, so both directions use the same setting
    // for every field.
    pb.write(intToBytesPair(getLength(),true));
    pb.write(intToBytesPair(getAllocatedSpace(),true));
    pb.write(intToBytesQuad(getOffset(),true));
  }

  @Override
  public void decode(byte[]ba,Counter c)
  {
    setLength(readIntCursor(ba,c,true));
    setAllocatedSpace(readIntCursor(ba,c,true));
    // The offset is read with readLongLow to match the quad helper used for it in encode, while
    // the two counts use the pair helper and readIntCursor.
    setOffset(readLongLow(ba,c,true));
  }

  public void setValues(int length,int allocatedSpace,int offset)
  {
    setLength(length);
    setAllocatedSpace(allocatedSpace);
    setOffset(offset);
  }

  @Override
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    sb.append("Length=").append(getLength());
    sb.append(", AllocatedSpace=").append(getAllocatedSpace());
    sb.append(", Offset=").append(getOffset());
    return sb.toString();
  }

  public int getLength()
  {
    return length;
  }

  public void setLength(int length)
  {
    this.length=length;
  }

  public int getAllocatedSpace()
  {
    return allocatedSpace;
  }

  public void setAllocatedSpace(int allocatedSpace)
  {
    this.allocatedSpace=allocatedSpace;
  }

  public int getOffset()
  {
    return offset;
  }

  public void setOffset(int offset)
  {
    this.offset=offset;
  }

}
