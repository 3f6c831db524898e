/*
 * Encodes and decodes a message that carries a payload for one channel, layered under the packed
 * type byte and protocol options of its superclasses. On decode it reads the two references and a
 * flag byte, then looks up the channel by source reference. It decides from the channel kind and
 * the session state whether the payload begins with an encryption header, decrypts it if so and,
 * when asked, passes the payload to the channel. The inherited index marks where the payload ends
 * in the buffer.
 */
package com.zentario.desktop.protocol.params;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.remote.rdp.client.codec.channel.BaseHandler;
import com.zentario.desktop.rdp.channel.io.IoChannel;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.counter.api.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataPartMessage
  extends PackedFieldMessage
{
  private static final Logger logger = LoggerFactory.getLogger(DataPartMessage.class);
  int destinationRef = 0;
  int sourceRef = 0;
  /**
   * The defaults 1 and 3 pack into the flag byte as 0x40 + 0x30 = 0x70.
   */
  int controlFlag = 1;
  int classOption = 3;
  byte[] data = EMPTY_BYTES;
  /**
   * Marks where the payload starts inside data: 0 after decryption, otherwise the cursor position
   * in the received buffer.
   */
  int dataOffset;
  
  public DataPartMessage(RdpSession context)
  {
    super(context);
  }
  
  @Override
  public boolean usesRawBytes()
  {
    return true;
  }
  
  @Override
  public void encode(PacketBuffer buf)
    throws Exception
  {
    super.encode(buf);
    
    buf.write(intToBytesPair(getDestinationRef(), false));
    buf.write(intToBytesPair(getSourceRef(), false));
    
    buf.write(intToByteArray(((getControlFlag() & 0x3) << 6) + ((getClassOption() & 0x3) << 4)));
    
    byte[] data = this.data;
    
    buf.write(encodeShortLength(data.length));
    
    buf.write(data);
  }
  
  private void readBody(byte[] buf, Counter selector, boolean receiveData)
    throws Exception
  {
    super.decode(buf, selector);
    
    BaseHandler channel = null;
    OptionBase session = null;
    RdpSession context = getContext();
    
    setDestinationRef(readIntCursor(buf, selector, false));
    setSourceRef(readIntCursor(buf, selector, false));
    
    int b = readByteValue(buf, selector);
    
    setControlFlag(b >> 6 & 0x3);
    setClassOption(b >> 4 & 0x3);
    
    // Consumes the field that encode writes with encodeShortLength; its value is not used, because
    // the end comes from index.
    readTagValue(buf, selector);
    
    channel = context.getChannel(getSourceRef());
    if (channel != null)
    {
      // decide whether the payload starts with an encryption header
      boolean readEncrypted = false;
      // I/O channels are read in plain form only while the connection state is 2 and the session
      // is not initialized; other channels are read encrypted exactly when the session is
      // initialized.
      if ((channel instanceof IoChannel))
      {
        if ((context.getConnectionState() == 2) && (!context.isInitialized())) {
          readEncrypted = false;
        } else {
          readEncrypted = true;
        }
      }
      else if (context.isInitialized()) {
        readEncrypted = true;
      } else {
        readEncrypted = false;
      }
      if (readEncrypted)
      {
        session = context.defaultOption();
        
        session.decode(buf, selector);
        
        // The bytes from the cursor up to index are the encrypted body; for example, index 120
        // with the cursor at 40 decrypts 80 bytes.
        int left = index - selector.get();
        
        byte[] plain = context.decryptOption(readBytes(buf, selector, left), session);
        
        this.data = plain;
        // index now bounds the decrypted array, so handleData reads the whole plain payload from
        // offset 0.
        index = this.data.length;
        this.dataOffset = 0;
      }
      else
      {
        // Without decryption, data refers to the whole input buffer, and the offset and index
        // locate the payload inside it.
        this.data = buf;
        this.dataOffset = selector.get();
      }
      if (receiveData) {
        channel.handleData(this.data, newCursorAt(this.dataOffset), index, session);
      }
    }
    else
    {
      // An unknown source reference only logs, and data and dataOffset keep their earlier values.
      logger.warn("Channel ID (" + getSourceRef() + ") not found.");
    }
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
    throws Exception
  {
    readBody(buf, selector, true);
  }
  
  /**
   * Parses without delivering to the channel, so the caller reads the payload through getData and
   * getDataOffset.
   */
  public void readBodyKnownLength(byte[] buf, Counter selector)
    throws Exception
  {
    index = buf.length;
    
    readBody(buf, selector, false);
  }
  
  public int getDestinationRef()
  {
    return this.destinationRef;
  }
  
  public void setDestinationRef(int destinationRef)
  {
    this.destinationRef = destinationRef;
  }
  
  public int getSourceRef()
  {
    return this.sourceRef;
  }
  
  public void setSourceRef(int sourceRef)
  {
    this.sourceRef = sourceRef;
  }
  
  public int getControlFlag()
  {
    return this.controlFlag;
  }
  
  public void setControlFlag(int controlFlag)
  {
    this.controlFlag = controlFlag;
  }
  
  public int getClassOption()
  {
    return this.classOption;
  }
  
  public void setClassOption(int classOption)
  {
    this.classOption = classOption;
  }
  
  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  public byte[] getData()
  {
    return this.data;
  }
  
  public int getDataOffset()
  {
    return this.dataOffset;
  }
}
