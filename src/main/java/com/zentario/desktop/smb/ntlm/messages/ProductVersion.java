/*
 * Holds a product version block with major and minor version, build number, three reserved bytes
 * and an NTLM revision value, encoded and decoded in that order. Every field starts with a set
 * default, so a fresh instance encodes a full block without any setter being called.
 */
package com.zentario.desktop.smb.ntlm.messages;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class ProductVersion extends OutboundPacket
{
  int productMajorVersion=6;
  int productMinorVersion=1;
  int productBuild=7601;
  /**
   * Starts as three zero bytes; decode replaces the array with the three bytes it reads, and
   * toString leaves this field out.
   */
  byte[]reserved=new byte[3];
  int ntlmRevisionCurrent=0x0f;

  public ProductVersion(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public void encode(PacketBuffer pb) throws IOException
  {
    // Major, minor and revision pair intToByteArray here with readByteValue in decode. The build
    // uses the pair helper and readIntCursor, like the other pair-sized fields.
    pb.write(intToByteArray(getProductMajorVersion()));
    pb.write(intToByteArray(getProductMinorVersion()));
    pb.write(intToBytesPair(getProductBuild(),true));
    // readBytesTail is given width 3, the same count decode reads, so the reserved field keeps a
    // fixed width between the build and the revision.
    pb.write(readBytesTail(getReserved(),3));
    pb.write(intToByteArray(getNtlmRevisionCurrent()));
  }

  @Override
  public void decode(byte[]ba,Counter c)
  {
    setProductMajorVersion(readByteValue(ba,c));
    setProductMinorVersion(readByteValue(ba,c));
    setProductBuild(readIntCursor(ba,c,true));
    setReserved(readBytes(ba,c,3));
    setNtlmRevisionCurrent(readByteValue(ba,c));
  }

  @Override
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    sb.append("ProductMajorVersion=").append(getProductMajorVersion());
    sb.append(", ProductMinorVersion=").append(getProductMinorVersion());
    sb.append(", ProductBuild=").append(getProductBuild());
    sb.append(", NTLMRevisionCurrent=").append(getNtlmRevisionCurrent());
    return sb.toString();
  }

  public int getProductMajorVersion()
  {
    return productMajorVersion;
  }

  public void setProductMajorVersion(int productMajorVersion)
  {
    this.productMajorVersion=productMajorVersion;
  }

  public int getProductMinorVersion()
  {
    return productMinorVersion;
  }

  public void setProductMinorVersion(int productMinorVersion)
  {
    this.productMinorVersion=productMinorVersion;
  }

  public int getProductBuild()
  {
    return productBuild;
  }

  public void setProductBuild(int productBuild)
  {
    this.productBuild=productBuild;
  }

  public byte[] getReserved()
  {
    return reserved;
  }

  public void setReserved(byte[] reserved)
  {
    this.reserved=reserved;
  }

  public int getNtlmRevisionCurrent()
  {
    return ntlmRevisionCurrent;
  }

  public void setNtlmRevisionCurrent(int ntlmRevisionCurrent)
  {
    this.ntlmRevisionCurrent=ntlmRevisionCurrent;
  }
}
