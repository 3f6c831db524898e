/*
 * Holds exactly eight integers and moves them to and from the wire as a run of tagged integers.
 * encode writes every value with tag 2. decode fills the array in order through the overridden
 * readTagType, which accepts type bytes 2 or 10 and reads an integer of the stated length. The
 * numbered getters and setters index the same array, so an array passed to the constructor or to
 * setValues is seen by later reads and writes.
 */
package com.zentario.desktop.protocol.messages;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntParameters
  extends OutboundPacket
{
  private static final Logger logger = LoggerFactory.getLogger(IntParameters.class);
  /**
   * setValues refuses any other size, which keeps the length at 8 and the numbered accessors in
   * range.
   */
  int[] values = new int[8];
  
  public IntParameters(RdpSession context)
  {
    super(context);
  }
  
  public IntParameters(RdpSession context, int[] values)
  {
    super(context);
    setValues(values);
  }
  
  @Override
  public void encode(PacketBuffer buf)
    throws IOException
  {
    for (int val : this.values) {
      buf.write(encodeTagWithLength(2, val));
    }
  }
  
  @Override
  public void decode(byte[] buf, Counter selector)
  {
    // The loop bound is the array length of eight, so decoding consumes exactly eight tagged
    // entries.
    for (int i = 0; i < this.values.length; i++) {
      this.values[i] = readTagType(buf, selector);
    }
  }
  
  @Override
  public int readTagType(byte[] buf, Counter selector)
  {
    int out = 0;
    // The wire form is one type byte, one length byte, then len bytes of value; for example, the
    // bytes 02 01 05 give 5.
    int type = readByteValue(buf, selector);
    
    int len = readByteValue(buf, selector);
    if ((type == 2) || (type == 10)) {
      out = readIntSized(buf, selector, false, len);
    } else {
      // For any other type the result is 0 and no value bytes are read, so the cursor stays just
      // after the length byte.
      logger.warn("Type is not found:" + Integer.toString(type, 16));
    }
    return out;
  }
  
  public int getParam0()
  {
    return this.values[0];
  }
  
  public void setParam0(int param0)
  {
    this.values[0] = param0;
  }
  
  public int getParam1()
  {
    return this.values[1];
  }
  
  public void setParam1(int param1)
  {
    this.values[1] = param1;
  }
  
  public int getParam2()
  {
    return this.values[2];
  }
  
  public void setParam2(int param2)
  {
    this.values[2] = param2;
  }
  
  public int getParam3()
  {
    return this.values[3];
  }
  
  public void setParam3(int param3)
  {
    this.values[3] = param3;
  }
  
  public int getParam4()
  {
    return this.values[4];
  }
  
  public void setParam4(int param4)
  {
    this.values[4] = param4;
  }
  
  public int getParam5()
  {
    return this.values[5];
  }
  
  public void setParam5(int param5)
  {
    this.values[5] = param5;
  }
  
  public int getParam6()
  {
    return this.values[6];
  }
  
  public void setParam6(int param6)
  {
    this.values[6] = param6;
  }
  
  public int getParam7()
  {
    return this.values[7];
  }
  
  public void setParam7(int param7)
  {
    this.values[7] = param7;
  }
  
  public int[] getValues()
  {
    return this.values;
  }
  
  /**
   * Stores the given array itself rather than a copy; any length other than 8 is logged and
   * ignored, and the previous values stay in place.
   */
  public void setValues(int[] values)
  {
    if (values.length == 8) {
      this.values = values;
    } else {
      logger.warn("Count of parameters !=8.");
    }
  }
}
