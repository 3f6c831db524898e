/*
 * Base for AV pairs whose value is text, held as a Java string and carried on the wire as UTF-16LE
 * bytes.
 */
package com.zentario.desktop.smb.ntlm.fields.avpair;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class AvStringPair extends AvPair
{
  String value="";

  public AvStringPair(RdpSession rdpSession)
  {
    super(rdpSession);
  }

  @Override
  public void encode(PacketBuffer pb) throws IOException
  {
    // UTF-16LE uses two bytes for each ordinary character, so "HOST" encodes to 8 bytes, and
    // AvPairField writes 8 as the length. The empty default writes nothing.
    pb.write(getValue().getBytes(StandardCharsets.UTF_16LE));
  }

  @Override
  public void decode(byte[]ba,Counter c)
  {
    setValue(new String(readBytes(ba,c),StandardCharsets.UTF_16LE));
  }

  @Override
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    sb.append("Value:").append(getValue());
    return sb.toString();
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value=value;
  }
}
