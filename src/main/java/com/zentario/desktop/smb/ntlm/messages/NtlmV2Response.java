/*
 * Holds an NTLMv2 response made of two version integers, an 8-byte client challenge and a 32-byte
 * proof string. These are written and read in that fixed order.
 */
package com.zentario.desktop.smb.ntlm.messages;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class NtlmV2Response extends OutboundPacket
{
  int responseVersion=0;
  int hiResponseVersion=0;
  /**
   * Both arrays start from shared defaults until decode or a setter replaces them.
   */
  byte[]clientChallenge=DEFAULT_CLIENT_CHALLENGE;
  byte[]ntProofStr=DEFAULT_NT_PROOF_STR;

  public NtlmV2Response(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public void encode(PacketBuffer pb) throws IOException
  {
    pb.write(intToBytesQuad(getResponseVersion(),true));
    pb.write(intToBytesQuad(getHiResponseVersion(),true));
    // readBytesTail is given the same widths, 8 and 32, that decode reads back, so the two
    // directions line up field for field.
    pb.write(readBytesTail(getClientChallenge(),8));
    pb.write(readBytesTail(getNtProofStr(),32));
  }

  @Override
  public void decode(byte[]ba,Counter c)
  {
    // Both versions are read with readLongLow to match the quad helper used for them in encode.
    setResponseVersion(readLongLow(ba,c,true));
    setHiResponseVersion(readLongLow(ba,c,true));
    setClientChallenge(readBytes(ba,c,8));
    setNtProofStr(readBytes(ba,c,32));
  }

  public int getResponseVersion()
  {
    return responseVersion;
  }

  public void setResponseVersion(int responseVersion)
  {
    this.responseVersion=responseVersion;
  }

  public int getHiResponseVersion()
  {
    return hiResponseVersion;
  }

  public void setHiResponseVersion(int hiResponseVersion)
  {
    this.hiResponseVersion=hiResponseVersion;
  }

  public byte[] getClientChallenge()
  {
    return clientChallenge;
  }

  public void setClientChallenge(byte[] clientChallenge)
  {
    this.clientChallenge=clientChallenge;
  }

  public byte[] getNtProofStr()
  {
    return ntProofStr;
  }

  public void setNtProofStr(byte[] ntProofStr)
  {
    this.ntProofStr=ntProofStr;
  }
}
