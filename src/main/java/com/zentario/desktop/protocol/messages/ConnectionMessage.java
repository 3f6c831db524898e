/*
 * Builds and parses a connection message made of two tagged reference numbers, a boolean, a
 * sequence of parameter blocks and a trailing client data collection. encode writes these parts in
 * that order and wraps every parameter block and the trailer in a header that carries its byte
 * length; decode reads the same fields back into this object. The parameter list and the trailer
 * are created lazily on first access, so callers that go through the getters never see null.
 */
package com.zentario.desktop.protocol.messages;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.parts.ClientDataCollection;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;

public class ConnectionMessage
  extends OutboundPacket
{
  /**
   * Both references default to 1 and are written with tag 4.
   */
  int sourceRef = 1;
  int destRef = 1;
  boolean optionsPresent = true;
  LinkedList<IntParameters> parameters;
  ClientDataCollection trailer = null;
  
  public ConnectionMessage(RdpSession context)
  {
    super(context);
  }
  
  @Override
  public void encode(PacketBuffer buf)
    throws Exception
  {
    byte[] array = EMPTY_BYTES;
    
    buf.write(encodeTagWithLength(4, getSourceRef()));
    buf.write(encodeTagWithLength(4, getDestRef()));
    
    buf.write(encodeBoolean(isOptionsPresent()));
    // Blocks go out in list order; an empty list writes no blocks, and only the trailer follows.
    for (IntParameters params : getParameters())
    {
      // Each block is serialized first so that its length is known before the header is written.
      byte[] rawInt = params.toBytes();
      
      byte[] header = encodeHeader(0, 1, 16, rawInt.length);
      
      buf.write(header);
      
      buf.write(rawInt);
    }
    array = trailerBytes();
    
    byte[] header = encodeHeader(0, 0, 4, array.length);
    
    buf.write(header);
    
    buf.write(array);
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
    throws Exception
  {
    setSourceRef(readTagType(buf, selector));
    setDestRef(readTagType(buf, selector));
    setOptionsPresent(readBoolean(buf, selector));
    // Decoding reads exactly three parameter blocks and steps the cursor past two header bytes
    // before each one.
    for (int i = 0; i < 3; i++)
    {
      selector.getAndAdd(2);
      
      // the three parameter blocks are parsed but not kept
      IntParameters params = new IntParameters(getContext());
      
      params.decode(buf, selector);
    }
    // The nested length before the trailer is consumed, and the trailer decodes from the cursor
    // position that follows it.
    readNestedLength(buf, selector);
    
    getTrailer().decode(buf, selector);
  }
  
  public byte[] trailerBytes()
    throws Exception
  {
    return getTrailer().toBytes();
  }
  
  public int getSourceRef()
  {
    return this.sourceRef;
  }
  
  public void setSourceRef(int sourceRef)
  {
    this.sourceRef = sourceRef;
  }
  
  public int getDestRef()
  {
    return this.destRef;
  }
  
  public void setDestRef(int destRef)
  {
    this.destRef = destRef;
  }
  
  public boolean isOptionsPresent()
  {
    return this.optionsPresent;
  }
  
  public void setOptionsPresent(boolean optionsPresent)
  {
    this.optionsPresent = optionsPresent;
  }
  
  /**
   * Appends settings unless the list already contains it by equals, so repeated calls with the
   * same object leave one entry.
   */
  public void setSettings(IntParameters settings)
  {
    LinkedList<IntParameters> list = getParameters();
    if (!list.contains(settings)) {
      list.addLast(settings);
    }
  }
  
  public LinkedList<IntParameters> getParameters()
  {
    if (this.parameters == null) {
      this.parameters = new LinkedList();
    }
    return this.parameters;
  }
  
  public ClientDataCollection getTrailer()
  {
    if (this.trailer == null) {
      this.trailer = new ClientDataCollection(getContext());
    }
    return this.trailer;
  }
}
