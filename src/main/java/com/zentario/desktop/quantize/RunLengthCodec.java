package com.zentario.desktop.quantize;

import java.util.Arrays;

public class RunLengthCodec
{
   /**
    * Delegates to decodeP, so output from encodeRange (format P) is read back here.
    */
   public static int decodeRange(byte[] in, int inLen, byte[] out, int outLen){
     return decodeP(in,  inLen, out, outLen);
   }
  /**
   * Encodes in[inStartPos..inEndPos) in format P; the output always starts at out[0].
   */
  public static int encodeRange(byte[] in, int inStartPos, int inEndPos,byte[] out, int outLen){
    return encodePRange(in, inStartPos, inEndPos, out, outLen);
  }
   // N = count + value   length depended
   public static int encodeN(byte[] in, int inLen, byte[] out, int outLen)
   {
      // Output is (count, value) pairs with count 1..255, so the worst case is two bytes per input
      // byte. Example: {1,1,1,0} becomes {3,1,1,0}. Empty input returns 0; -1 means out filled up,
      // leaving it partly written.
      int oi = 0;
      int i = 0;

      // While there are still bytes to be processed
      while (i < inLen)
      {
         // Check to be sure we don't go past the end of the
         // supplied space.  Each outer loop iteration will
         // use two bytes of out.  If we don't have at least
         // that much space left then abort.
         if ((oi + 2) > outLen)
            return -1;

         // Grab character and count how many times it is repeated
         byte mychar = in[i++];
         int count = 1;

         // 255 is the largest count one unsigned byte holds; a longer run continues as a new pair.
         while (i < inLen && in[i] == mychar && count < 255)
         {
            i++;
            count++;
         }

         // Store the count and the letter.
         // Note - these counts bytes will confuse
         // any decoders counting on sensible byte
         // pairs.
         out[oi++] = (byte) count;
         out[oi++] = mychar;
      }

      return oi;
   }

   /**
    * Same pair format as encodeN over in[inStartPos..inEndPos); the output still starts at out[0].
    */
   public static int encodeNRange(byte[] in, int inStartPos, int inEndPos, byte[] out, int outLen)
   {
      int oi = 0;
      int i = inStartPos;

      // While there are still bytes to be processed
      while (i < inEndPos)
      {
         // Check to be sure we don't go past the end of the
         // supplied space.  Each outer loop iteration will
         // use two bytes of out.  If we don't have at least
         // that much space left then abort.
         if ((oi + 2) > outLen)
            return -1;

         // Grab character and count how many times it is repeated
         byte mychar = in[i++];
         int count = 1;

         while (i < inEndPos && in[i] == mychar && count < 255)
         {
            i++;
            count++;
         }

         // Store the count and the letter.
         // Note - these counts bytes will confuse
         // any decoders counting on sensible byte
         // pairs.
         out[oi++] = (byte) count;
         out[oi++] = mychar;
      }

      return oi;
   }

   /**
    * Reverses encodeN. Returns the decoded length, or -1 if out is too small or a count byte has
    * no value byte after it. A zero count consumes its pair and writes nothing.
    */
   public static int decodeN(byte[] in, int inLen, byte[] out, int outLen)
   {
      int oi = 0;
      int i = 0;

      // While there are still bytes to be processed
      while (i < inLen)
      {
         // In the input, first comes the repetition count
         // and then comes the character to be repeated.
         int count = in[i++] & 255;

         // Sanity check.  There must be enough space in the
         // output buffer for a valid encoded stream.  If not
         // then stop processing with an error code.
         if ((oi + count) > outLen)
            return -1;

         // The repetition count must be followed by the
         // character to be repeated.
         if (i >= inLen)
            return -1;

         // Grab character and append it to output,
         // 'count' number of times.
         byte mychar = in[i++];

         // Space was checked above, so this loop never writes past outLen.
         for (int k = 0; k < count; k++)
           out[oi++] = mychar;
      }
      return oi;
   }

   // P = (0xc0 | count) + value for runs, otherwise the value itself (escaped by 0xc1 if its top two bits are set)
   public static int encodeP(byte[] in, int inLen, byte[] out, int outLen)
   {
        // Runs of 2..63 become (0xC0|count, value). A single byte is written as is, unless its top
        // two bits are set; then 0xC1 (a run of one) goes first. Example: {1,1,1,0xC5} becomes
        // {0xC3,1,0xC1,0xC5}. The worst case is two output bytes per input byte.
        int oi = 0;
        int i = 0;


        while (i < inLen)
        {

           byte mychar = in[i++];
           int count = 1;

           // 63 is the largest count that fits in the six low bits beside the 0xC0 marker.
           while (i < inLen && in[i] == mychar && count < 63)
           {
              i++;
              count++;
           }
           // Reserves count+1 bytes, which covers the at most two bytes written for this step.
           if ((oi + count + 1) > outLen)
              return -1;

            if (count > 1)
            {
              out[oi++] = (byte) (0xc0 | count );
              out[oi++] = mychar;
            }
            else
             {
                 // Without the escape, such a byte would be read as a run header and its low six
                 // bits as a count.
                 if ( (mychar & 0xc0) == 0xc0)
                    out[oi++] = (byte) 0xc1;

                   out[oi++] = mychar;
             }

        }
        return oi;
   }

   /**
    * Same format as encodeP over in[inStartIndex..inEndIndex); the output starts at out[0].
    */
   public static int encodePRange(byte[] in, int inStartIndex, int inEndIndex, byte[] out, int outLen)
   {
      int oi = 0;
      int i = inStartIndex;
      // While there are still bytes to be processed
      while (i < inEndIndex)
      {

         // Grab character and count how many times it is repeated
         byte mychar = in[i++];
         int count = 1;

         while (i < inEndIndex && in[i] == mychar && count < 63)
         {
            i++;
            count++;
         }

         // Store the count and the letter.

         if ((oi + count +1) > outLen)
           return -1;

          if (count > 1)
          {
            out[oi++] =  (byte)(0xc0 | count);
            out[oi++] = mychar;
          }
          else
          {
              if ( (mychar & 0xc0) == 0xc0)
                 out[oi++] = (byte)0xc1;
              out[oi++] = mychar;
          }
      }

      return oi;
   }

   /**
    * Reverses encodeP and encodePRange. A byte with both top bits set is a header whose low six
    * bits count the next byte; any other byte stands for itself. 0xC0 gives a count of zero and
    * writes nothing. Returns -1 on a header at the end of input or when out is too small.
    */
   public static int decodeP(byte[] in, int inLen, byte[] out, int outLen)
   {
      int oi = 0;
      int i = 0;

      // While there are still bytes to be processed
      int count = 0;
      while (i < inLen)
      {
         byte mychar = in[i++];
         count = 1;
         if ((mychar & 0xC0) == 0xC0)
         {
            count = mychar & 0x3f;
            // A header must be followed by its value byte.
            if (i >= inLen)
               return -1;
            mychar = in[i++];
         }

         // Sanity check.  There must be enough space in the
         // output buffer for a valid encoded stream.  If not
         // then stop processing with an error code.
         if ((oi + count) > outLen)
            return -1;

         // myChar character and append it to output,
         // 'count' number of times.

         for (int k = 0; k < count; k++)
        out[oi++] = mychar;
      }

      return oi;
   }


   //0~127
   public static int encodeO(byte[] in, int inLen, byte[] out, int outLen)
   {
      // Uses two block kinds. Runs of 3..127 equal bytes are written as (0x80|count, value).
      // Literal stretches are written as (count, then count bytes) with count 1..127, so the top
      // bit tells the kinds apart. Example from runDemo: {1,1,1,0,0,0,0,1,1,2,3,2,2,4,3,3,3}
      // encodes to {0x83,1, 0x84,0, 7,1,1,2,3,2,2,4, 0x83,3}, which is 14 bytes. decodeBufRemain
      // always equals inLen - i.
      int oi = 0;
      int i = 0;
      int decodeBufRemain = inLen;

      while (i < inLen)
      {
          int count = 0;
          // A run block only saves space over a literal stretch from three equal bytes up, so
          // shorter runs go to countPattern.
          if ((count = countRun(in,i,decodeBufRemain))> 2)
          {
            if ((oi +2) > outLen)
            return -1;
            out[oi++] = (byte)(0x80 | count);
            out[oi++] = in[i];
            i +=count;
            decodeBufRemain -=count;
          }else
          {
            // The byte at i does not start a run of three here, so countPattern returns at least 1
            // and the loop always advances.
            count =countPattern(in,i,decodeBufRemain);
            if (( oi+count +1 ) > outLen)
                return -1;
            out[oi++] = (byte)count;
            for(int k =0; k<count; k++)
                out[oi++] = in[i++];
                decodeBufRemain -=count;
          }
      }
      return oi;
   }

  // Length of the literal stretch starting at i, stopping before a run of three equal bytes
  private static int countPattern(byte[] in, int i, int decodeBufRemain)
  {
    // Stops before any run of three equal bytes, so that run can become a run block. It also stops
    // at 127, so the count byte keeps its top bit clear. It reads at most decodeBufRemain bytes
    // from i. Example: {1,1,2,3,3,3} gives 3.
    int count = 0;
    byte mychar =in[i];
    int r = decodeBufRemain;
    r--;
    count++;
    while (r>0)
    {
        if (in[i+count] != mychar)
        {
          mychar = in[i+count];
          count++;
          r--;
          if (count == 127)
          break;
        }else
        {
            // The r==1 test keeps the look-ahead inside the remaining bytes; an equal pair alone
            // stays in the literal.
            if ((r==1) || (in[i+count+1] != mychar) )
            {
                count++;
                r--;
                if(count == 127)
                break;
            }else
              {
                // A third equal byte follows, so the byte that begins the run is handed back to
                // the run encoder.
                count--;
                break;
              }
        }
    }
    return count;
  }

  /**
   * Length of the run starting at in[i], limited to the remaining bytes and to 127, the most the
   * low seven bits hold.
   */
  private static int countRun(byte[] in, int i, int decodeBufRemain)
  {
     byte mychar = in[i];
     int count =1;

     for (int j = decodeBufRemain -1; j> 0 && in[i+count] == mychar; j--)
     {
        count++;
        if(count == 127)
          break;
     }
     return count;
  }

  /**
   * Reverses encodeO. A header with the top bit set repeats the next byte (low seven bits) times.
   * Otherwise the header is followed by that many literal bytes. Returns -1 when out is too small
   * or the input ends inside a block; a zero count writes nothing.
   */
  public static int decodeO(byte[] in, int inLen, byte[] out, int outLen)
   {
      int oi = 0;
      int i = 0;
      // While there are still bytes to be processed
      while (i < inLen)
      {
         byte mychar = in[i++];
         int count = mychar & 0x7f;

         // Checked for both block kinds, since count is the output length either way.
         if ((oi + count) > outLen)
            return -1;

         if ((mychar & 0x80) == 0x80)
         {
            if (i >= inLen)
               return -1;
            for ( int k = 0; k < count; k++)
            out[oi++] = in[i];
            i++;
         } else {
           if ((i + count) > inLen)
              return -1;
           for (int j = 0; j < count; j++)
             out[oi++] = in[i++];
         }
      }
   return oi;
 }

  /**
   * Round-trips one sample through each format and prints whether the first ori.length decoded
   * bytes match. Buffers twice the input size cover the worst case of all three formats.
   */
  public static void runDemo(String[] args)
  {
    byte[] ori = new byte[]{1,1,1,0,0,0, 0 ,1,1,2,3,2,2,4,3,3,3};
    byte[] encoded = new byte[ori.length*2];
    byte[] decoded = new byte[ori.length*2];

    System.out.println("input: " + Arrays.toString(ori));
    int encLen = encodeN(ori, ori.length, encoded, encoded.length);
    System.out.println("encodeN: " + encLen + ", " + formatBytes(encoded, 0, encLen));
    int decLen = decodeN(encoded, encLen, decoded, decoded.length);

    if (prefixEquals(ori, decoded, ori.length))
      System.out.println("decodeN: true, " + formatBytes(decoded, 0, decLen));
    else
      System.out.println("decodeN: false, " + formatBytes(decoded, 0, decLen));

    encLen = encodeP(ori, ori.length, encoded, encoded.length);
    System.out.println("encodeP: " + encLen + ", " + formatBytes(encoded, 0, encLen));
    decLen = decodeP(encoded, encLen, decoded, decoded.length);

    if (prefixEquals(ori, decoded, ori.length))
      System.out.println("decodeP: true, " + formatBytes(decoded, 0, decLen));
    else
      System.out.println("decodeP: false, " + formatBytes(decoded, 0, decLen));

      encLen = encodeO(ori, ori.length, encoded, encoded.length);
      System.out.println("encodeO: " + encLen + ", " + formatBytes(encoded, 0, encLen));
      decLen = decodeO(encoded, encLen, decoded, decoded.length);

      if (prefixEquals(ori, decoded, ori.length))
        System.out.println("decodeO: true, " + formatBytes(decoded, 0, decLen));
      else
        System.out.println("decodeO: false, " + formatBytes(decoded, 0, decLen));

     // Hand-built encodeN stream, decoded into a 1024-byte buffer; ret is -1 if it would need
     // more. The print shows the whole buffer, not only ret bytes.
     byte[] encoded1 = {(byte)0xe3, 0, 0x1D, 1, 3, 0, 1, 2, 0x1c, 1, 4, 0, 1, 2, 0x1b, 1, 5, 0, 1, 2, 0x1a, 1, 6, 0,
                       1, 2, 0x19, 1, 7, 0, 1, 2, 0x18, 1, 8, 0, 1, 2, 0x17, 1, 9, 0, 1, 2, 0x16, 1, 10, 0, 1, 2, 0x15, 1, 11, 0,
                       1, 2, 0x14, 1, 12, 0, 1, 2, 0x13, 1, 13, 0, 1, 2, 0x12, 1, 14, 0, 1, 2, 0x11, 1, 15, 0, 1, 2, 0x10,
                       1, 15, 0, 1, 3, 1, 1, 0x1D, 0, 1, 3, 2, 1, 0x1c, 0, 1, 3, 3, 1, 0x1b, 0, 1, 3, 4, 1, 0x1a, 0, 1, 3, 5, 1, 0x19, 0, 1, 3, 6,
                       1, 0x18, 0, 1, 3, 7, 1, 0x17, 0, 1, 3, 8, 1, 0x16, 0, 1, 3, 9, 1, 0x15, 0, 1, 3, 10, 1, 0x14, 0, 1, 3, 11, 1, 15, 0};
     byte[] decoded1 = new byte[1024];
     int ret = decodeN(encoded1, encoded1.length, decoded1, decoded1.length);
     System.out.println("encoded len: "+ encoded1.length +  ", decoded len: " + ret + ", data: " + Arrays.toString(decoded1));

  }

  /**
   * Prints input[pos..pos+len-1]. A null array prints "null" and a zero-length one prints "[]",
   * whatever pos and len are.
   */
  public static String formatBytes(byte[] input, int pos, int len)
  {
    if (input == null)
    {
      return "null";
    }
    int iMax = input.length - 1;
    if (iMax == -1)
    {
      return "[]";
    }
    StringBuilder b = new StringBuilder();
    b.append('[');
    if (len <= 0)
    {
      return b.append(']').toString();
    }
    for (int i = pos;; i++)
    {
      b.append(input[i]);
      if (i >= pos + len - 1)
      {
        return b.append(']').toString();
      }
      b.append(", ");
    }
  }

  /**
   * True for the same reference and false if only one is null; otherwise both arrays need at least
   * len elements.
   */
  public static boolean prefixEquals(byte[] a, byte[] a2, int len)
  {
    if (a == a2)
    {
      return true;
    }
    if (a == null || a2 == null)
    {
      return false;
    }
    for (int i = 0; i < len; i++)
    {
      if (a[i] != a2[i])
      {
        return false;
      }
    }
    return true;
  }

}
