/*
 * Serializes and parses a data message: two tagged integers (a source reference and a sequence
 * number), then an integer-parameter block and a server data collection, each preceded by a tag
 * and its byte length. decode reads each length, copies that many bytes and hands the slice with a
 * fresh cursor to the nested decoder. Nested parsers therefore index from the start of their own
 * slice, not from the start of the outer buffer.
 */
package com.zentario.desktop.protocol.messages;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.parts.ServerDataCollection;
import com.zentario.desktop.counter.api.Counter;

public class DataMessage
  extends OutboundPacket
{
  int sourceRef = 0;
  int sequenceNumber = 0;
  IntParameters intParams = null;
  ServerDataCollection dataPart = null;
  
  public DataMessage(RdpSession context)
  {
    super(context);
  }
  
  @Override
  public void encode(PacketBuffer buf)
    throws Exception
  {
    // The source reference uses tag 10 and the sequence number uses tag 2.
    buf.write(encodeTagWithLength(10, getSourceRef()));
    buf.write(encodeTagWithLength(2, getSequenceNumber()));
    
    byte[] rawInt = getIntParams().toBytes();
    
    buf.write(encodeTagLength(48, rawInt.length));
    buf.write(rawInt);
    
    byte[] array = getDataPart().toBytes();
    
    buf.write(encodeTagLength(4, array.length));
    buf.write(array);
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
    throws Exception
  {
    setSourceRef(readTagType(buf, selector));
    setSequenceNumber(readTagType(buf, selector));
    
    int len = readSkipLength(buf, selector);
    
    getIntParams().decode(readBytes(buf, selector, len), newCursor());
    
    len = readSkipLength(buf, selector);
    
    getDataPart().decode(readBytes(buf, selector, len), newCursor());
  }
  
  public int getSourceRef()
  {
    return this.sourceRef;
  }
  
  public void setSourceRef(int sourceRef)
  {
    this.sourceRef = sourceRef;
  }
  
  public int getSequenceNumber()
  {
    return this.sequenceNumber;
  }
  
  public void setSequenceNumber(int sequenceNumber)
  {
    this.sequenceNumber = sequenceNumber;
  }
  
  /**
   * Created lazily so that decode always has a target, even if setSettings was never called.
   */
  public IntParameters getIntParams()
  {
    if (this.intParams == null) {
      this.intParams = new IntParameters(getContext());
    }
    return this.intParams;
  }
  
  /**
   * Replaces the parameter block outright, whereas ConnectionMessage appends to a list.
   */
  public void setSettings(IntParameters settings)
  {
    this.intParams = settings;
  }
  
  public ServerDataCollection getDataPart()
  {
    if (this.dataPart == null) {
      this.dataPart = new ServerDataCollection(getContext());
    }
    return this.dataPart;
  }
}
