/*
 * Common layout for fixed-form headers: a length indicator, a type byte, destination and source
 * references, and a class-and-options byte, written and read in that order. Subclasses supply only
 * the default type and class-and-options values, and decode overwrites all five fields from the
 * buffer. toString lists the fields for logging.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public abstract class FixedHeader
  extends OutboundPacket
{
  int lengthIndicator = 0;
  /**
   * defaultType() runs during field initialization, before any subclass constructor body, so
   * overrides must not depend on subclass fields.
   */
  int type = defaultType();
  int destinationReference = 0;
  int sourceReference = 0;
  int classAndOptions = 0;
  
  public FixedHeader(RdpSession context)
  {
    super(context);
    // Set in the constructor rather than in a field initializer, but this still runs before the
    // subclass constructor body.
    this.classAndOptions = defaultClassAndOptions();
  }
  
  public abstract int defaultType();
  
  public abstract int defaultClassAndOptions();
  
  @Override
  public void encode(PacketBuffer buf)
    throws IOException
  {
    buf.write(encodeLength(getLengthIndicator()));
    buf.write(intToByteArray(getType()));
    // References are written as two-byte pairs and read back with readIntCursor; the other fields
    // are single bytes on decode.
    buf.write(intToBytesPair(getDestinationReference(), false));
    buf.write(intToBytesPair(getSourceReference(), false));
    
    buf.write(intToByteArray(getClassAndOptions()));
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
  {
    // Fields are read in exactly the order encode writes them, so changing one order requires
    // changing the other.
    setLengthIndicator(readByteValue(buf, selector));
    setType(readByteValue(buf, selector));
    setDestinationReference(readIntCursor(buf, selector, false));
    setSourceReference(readIntCursor(buf, selector, false));
    setClassAndOptions(readByteValue(buf, selector));
  }
  
  public int getLengthIndicator()
  {
    return this.lengthIndicator;
  }
  
  public void setLengthIndicator(int lengthIndicator)
  {
    this.lengthIndicator = lengthIndicator;
  }
  
  public int getType()
  {
    return this.type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public int getDestinationReference()
  {
    return this.destinationReference;
  }
  
  public void setDestinationReference(int destinationReference)
  {
    this.destinationReference = destinationReference;
  }
  
  public int getSourceReference()
  {
    return this.sourceReference;
  }
  
  public void setSourceReference(int sourceReference)
  {
    this.sourceReference = sourceReference;
  }
  
  public int getClassAndOptions()
  {
    return this.classAndOptions;
  }
  
  public void setClassAndOptions(int classAndOptions)
  {
    this.classAndOptions = classAndOptions;
  }
  
  @Override
  public String toString()
  {
    // Produces, for example, LengthIndicator=6, Type=208, DestinationReference=0,
    // SourceReference=0, ClassAndOptions=0.
    StringBuilder sb = new StringBuilder();
    sb.append("LengthIndicator=").append(getLengthIndicator());
    sb.append(", Type=").append(getType());
    sb.append(", DestinationReference=").append(getDestinationReference());
    sb.append(", SourceReference=").append(getSourceReference());
    sb.append(", ClassAndOptions=").append(getClassAndOptions());
    
    return sb.toString();
  }
}
