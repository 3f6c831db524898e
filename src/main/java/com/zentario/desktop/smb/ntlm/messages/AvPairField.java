/*
 * Frames one AV pair on the wire as an id, a value length and the value bytes, and maps between
 * that frame and the typed pair classes. Decode reads the frame and picks a pair type from the id
 * through createAvPair. That type then parses only its own value bytes. Encode turns the held pair
 * into bytes first, so the id and length written match the value that follows.
 */
package com.zentario.desktop.smb.ntlm.messages;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvChannelBindings;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvDnsComputerName;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvDnsDomainName;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvDnsTreeName;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvEndOfList;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvFlags;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvNbComputerName;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvNbDomainName;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvPair;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvSingleHostData;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvTargetName;
import com.zentario.desktop.smb.ntlm.fields.avpair.AvTimestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvPairField extends OutboundPacket
{
  private static final Logger logger=LoggerFactory.getLogger(AvPairField.class);

  int avId=0;
  int dataLength=0;
  /**
   * Keeps the raw value bytes from the last decode or encode, even when no typed pair could be
   * built from them.
   */
  byte[] data=DEFAULT_DATA;
  AvPair avPair=null;

  public AvPairField(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public void encode(PacketBuffer pb) throws Exception
  {
    byte[]ba;
    AvPair ap;

    ba=DEFAULT_DATA;
    ap=getAvPair();
    // With no pair set, encode writes nothing at all, not even an id or length, and the cached
    // header fields keep their old values.
    if (ap!=null){
      // The value is turned into bytes before the header because its byte count becomes the length
      // field. A string pair holding "HOST" yields 8 bytes, so the frame is the id, then 8, then
      // those 8 bytes.
      ba=ap.toBytes();
      setAvId(ap.getAvId());
      setDataLength(ba.length);
      setData(ba);
      pb.write(intToBytesPair(ap.getAvId(),true));
      pb.write(intToBytesPair(ba.length,true));
      pb.write(ba);
    }
  }

  @Override
  public void decode(byte[]ba,Counter c)throws Exception
  {
    setAvId(readIntCursor(ba,c,true));
    setDataLength(readIntCursor(ba,c,true));
    // The value is read using the declared length, so the outer cursor ends just past this pair,
    // where the next pair starts.
    setData(readBytes(ba,c,getDataLength()));

    OutboundPacket op=createAvPair(getAvId());
    if (op instanceof AvPair){
      // A fresh cursor over the value bytes alone means the pair's decode starts at zero and
      // cannot read into the following pair.
      op.decode(getData(),newCursor());
      setAvPair((AvPair)op);
    }
    else{
      // An id without a pair class comes back as a RawElement, which is not an AvPair. The value
      // is then kept only in data, and the held pair is left as it was.
      System.out.println("AvId is 0x"+Integer.toHexString(getAvId())+". Data is  not handled.");
    }
  }

  // Maps an AvId to its pair type; unknown ids fall back to a raw element.
  public OutboundPacket createAvPair(int avId)
  {
    OutboundPacket avPair=null;

    switch (avId){
    case 0:
      avPair=new AvEndOfList(getSession());break;
    case 1:
      avPair=new AvNbComputerName(getSession());break;
    case 2:
      avPair=new AvNbDomainName(getSession());break;
    case 3:
      avPair=new AvDnsComputerName(getSession());break;
    case 4:
      avPair=new AvDnsDomainName(getSession());break;
    case 5:
      avPair=new AvDnsTreeName(getSession());break;
    case 6:
      avPair=new AvFlags(getSession());break;
    case 7:
      avPair=new AvTimestamp(getSession());break;
    case 8:
      avPair=new AvSingleHostData(getSession());break;
    case 9:
      avPair=new AvTargetName(getSession());break;
    case 10:
      avPair=new AvChannelBindings(getSession());break;
    default:
      avPair=new RawElement(getSession());logger.warn("AvId ("+avId+") not found.");
    }
    if (avPair==null) {
      avPair=new RawElement(getSession());
      logger.warn("AvId ("+avId+") not found.");
    }
    return avPair;
  }

  public int getAvId()
  {
    return avId;
  }

  public void setAvId(int avId)
  {
    this.avId=avId;
  }

  public int getDataLength()
  {
    return dataLength;
  }

  public void setDataLength(int dataLength)
  {
    this.dataLength=dataLength;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data=data;
  }

  public AvPair getAvPair()
  {
    return avPair;
  }

  public void setAvPair(AvPair avPair)
  {
    this.avPair=avPair;
  }

}
