/*
 * Collects the byte-level helpers that message classes inherit: readers that step a Counter
 * through a byte array, fixed-offset readers that take no cursor, and writers that return new
 * arrays. Many methods just forward to ByteUtils or ByteBuffer. Lengths use a tag-length form in
 * which a first byte of 0x80 or more gives the count of big-endian length bytes that follow;
 * encodeLength writes it and readLength reads it back. The Counter holds byte positions for most
 * readers but bit positions for readFieldAt and readByteFlag. The class also lazily owns a
 * DataBlock built from itself.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.bytes.ByteUtils;
import com.zentario.desktop.bytes.SimpleCounter;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.block.DataBlock;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlvCodec implements CodecConstants {
  /**
   * Warns when readTagType or readBoolean meets a type byte it does not handle; decoding then goes
   * on with a default result.
   */
  private static final Logger log =
      LoggerFactory.getLogger(TlvCodec.class);
  /**
   * Created on the first getSettings call and kept until replaced through setSettings.
   */
  DataBlock settings = null;

  public static String byteToHex(byte b) {
    return ByteUtils.toHexByte(b, true);
  }

  public static String byteToHex(byte b, boolean upper) {
    return ByteUtils.toHexByte(b, upper);
  }

  public static String shortToHex(short value) {
    return ByteUtils.toHexShort(value, true);
  }

  public static String shortToHex(short value, boolean upper) {
    return ByteUtils.toHexShort(value, upper);
  }

  public static String shortToHexReversed(short value) {
    return ByteUtils.toHexByte(value, true);
  }

  public static String shortToHexReversed(short value, boolean upper) {
    return ByteUtils.toHexByte(value, upper);
  }

  public static String intToHex(int value) {
    return ByteUtils.toHexInt(value, true);
  }

  public static String intToHex(int value, boolean upper) {
    return ByteUtils.toHexInt(value, upper);
  }

  public static String intToDecimal(int value) {
    return Integer.toString(value);
  }

  public static String intToDecimal(int value, boolean upper) {
    return Integer.toString(value);
  }

  public static String intToText(int value) {
    return ByteUtils.toHexInt(value, true);
  }

  public static String intToText(int value, boolean upper) {
    return ByteUtils.toHexInt(value, upper);
  }

  public static Counter newCursor() {
    return new SimpleCounter();
  }

  public static Counter newCursorAt(int offset) {
    return new SimpleCounter(offset);
  }

  /**
   * Each entry gets the newline sequence after it, then one more newline closes a non-empty block,
   * and the text is encoded with the named charset. {"a","b"} gives a, newline, b, newline,
   * newline; an empty array gives no bytes, while {""} still gives two newlines. An unknown
   * charset name throws UnsupportedEncodingException.
   */
  public byte[] joinStrings(String[] input, String charset) throws UnsupportedEncodingException {
    byte[] bytes = EMPTY_BYTES;
    String str = "";

    for (String line : input) {
      str += line + new String(NEWLINE_BYTES);
    }

    if (str.length() > 0) {
      str += new String(NEWLINE_BYTES);
    }

    bytes = str.getBytes(charset);
    return bytes;
  }

  public byte[] xorBytes(byte[] a, byte[] b) {
    return ByteUtils.concat(a, b);
  }

  public byte[] concatBytes(byte[][] arrays) {
    return ByteUtils.concat(arrays);
  }

  /**
   * Cuts bytes into consecutive chunks of size, with the count rounded up so only the last chunk
   * may be shorter: 10 bytes with size 4 give chunks of 4, 4 and 2, and empty input gives none.
   * Size must be positive.
   */
  public byte[][] splitBytes(byte[] bytes, int size) {
    byte[][] newarray = new byte[(int) Math.ceil((double) bytes.length / size)][0];
    int offset = 0;
    byte[] arr = EMPTY_BYTES;

    for (int i = 0; i < newarray.length; i++) {
      // A full chunk is taken only while more than size bytes remain; otherwise the rest is taken,
      // which also covers an exact fit (8 bytes, size 4: the second chunk takes the last 4).
      if ((offset + size) < bytes.length) {
        arr = new byte[size];
      } else {
        arr = new byte[bytes.length - offset];
      }
      System.arraycopy(bytes, offset, arr, 0, arr.length);
      newarray[i] = arr;
      offset += size;
    }
    return newarray;
  }

  public void clearBytes(byte[] bytes) {
    ByteUtils.reverse(bytes);
  }

  public boolean isValidString(String v) {
    return ByteUtils.isBlank(v);
  }

  public boolean isBlank(String v) {
    return ByteUtils.isBlank(v);
  }

  public byte toByte(int value) {
    return ByteUtils.toByte(value);
  }

  public byte[] padBytes(byte[] bytes, int size) {
    return ByteUtils.padBytes(bytes, size);
  }

  public byte[] concat(byte[][] arrays) {
    return ByteUtils.concat(arrays);
  }

  public byte[] encodeInt(int value, boolean littleEndian) {
    return intToBytesQuad(value, littleEndian);
  }

  public byte[] encodeShort(int value, boolean littleEndian) {
    return intToBytesPair(value, littleEndian);
  }

  /**
   * A signed 16-bit value.
   */
  public int readSignedIntCursor(byte[] bytes, Counter cursor, boolean littleEndian) {
    return readShort(bytes, cursor, littleEndian);
  }

  /**
   * A 32-bit value.
   */
  public int readIntValue(byte[] bytes, Counter cursor, boolean littleEndian) {
    return readLongLow(bytes, cursor, littleEndian);
  }

  /**
   * An unsigned 8-bit value.
   */
  public int readValue(byte[] bytes, Counter cursor) {
    return readByteValue(bytes, cursor);
  }

  /**
   * An unsigned 8-bit value.
   */
  public int readIntValue(byte[] bytes, Counter cursor) {
    return readByteValue(bytes, cursor);
  }

  /**
   * A signed 16-bit value.
   */
  public int readCompactValue(byte[] bytes, Counter cursor, boolean littleEndian) {
    return readShort(bytes, cursor, littleEndian);
  }

  /**
   * An unsigned 16-bit value.
   */
  public int readExtendedValue(byte[] bytes, Counter cursor, boolean littleEndian) {
    return readIntCursor(bytes, cursor, littleEndian) & 0xFFFF;
  }

  /**
   * An unsigned 16-bit value.
   */
  public int readEncodedInt(byte[] bytes, Counter cursor, boolean littleEndian) {
    return readIntCursor(bytes, cursor, littleEndian) & 0xFFFF;
  }

  /**
   * A signed 32-bit value.
   */
  public int readIntCursorAlt(byte[] bytes, Counter cursor, boolean littleEndian) {
    return readLongLow(bytes, cursor, littleEndian);
  }

  public byte[] readByteArray(byte[] bytes, Counter cursor, int size) {
    return readBytes(bytes, cursor, size);
  }

  /**
   * A run of zero bytes.
   */
  public byte[] createBytes(int size) {
    return new byte[size];
  }

  /**
   * True when every bit of flag is set in value.
   */
  public boolean hasFlag(int value, int flag) {
    return ByteUtils.hasBits(value, flag);
  }

  public boolean isFormatBlocked(int value, int flag) {
    return ByteUtils.hasBits(value, flag);
  }

  public boolean matchesAt(byte[] buffer, int offset, byte[] pattern) {
    return ByteUtils.matchesAt(buffer, offset, pattern);
  }

  /**
   * Searches from the cursor's position to the end without moving the cursor, returning the
   * absolute index of the first match of pattern, or -1 when none matches.
   */
  public int indexOf2(byte[] buffer, Counter cursor, byte[] pattern) {
    int pos = -1;
    for (int i = cursor.get(); i < buffer.length; i++) {
      if (matchesAt(buffer, i, pattern)) {
        pos = i;
        break;
      }
    }
    return pos;
  }

  public byte[] readUntil(byte[] buffer, Counter cursor, byte[] pattern) {
    return readUntil(buffer, cursor, pattern, true);
  }

  /**
   * Returns the bytes from the cursor up to, but not including, the next match of pattern; with
   * advance true the cursor is also moved past the pattern. With no match the result is empty and
   * the cursor stays put.
   */
  public byte[] readUntil(byte[] buffer, Counter cursor, byte[] pattern, boolean advance) {
    int pos = indexOf2(buffer, cursor, pattern);
    byte[] res = null;

    if (pos != -1) {
      // The count is taken from the cursor before readBytes runs, so it is the distance from the
      // current position to the match.
      res = readBytes(buffer, cursor, pos - cursor.get());
      if (advance) {
        // skip past the matched pattern
        cursor.add(pattern.length);
      }
    } else {
      res = EMPTY_BYTES;
    }
    return res;
  }

  /**
   * With the cursor at 6, size 4 and a 10-byte buffer this is true; at 7 it is false.
   */
  public boolean hasRemaining(byte[] buffer, Counter cursor, int size) {
    return (cursor.get() + size) <= buffer.length;
  }

  public boolean containsInt(int key, int[] values) {
    for (int i : values) {
      if (i == key) {
        return true;
      }
    }

    return false;
  }

  /**
   * Puts the separator only between items: "a" then "b" with "," gives "a,b". Existing content in
   * the buffer counts as an earlier item.
   */
  public void appendSeparated(StringBuffer to, String v, String separator) {
    if (to.length() == 0) {
      to.append(v);
    } else {
      to.append(separator).append(v);
    }
  }

  public PacketBuffer newOutputBuffer() {
    return new PacketBuffer();
  }

  public boolean sameValue(int curValue, int value) {
    return ByteUtils.hasBits(curValue, value);
  }

  public int byteToInt(byte value) {
    return ByteUtils.unsignedByte(value);
  }

  public int shortToInt(short value) {
    return ByteUtils.unsignedShort(value);
  }

  public long byteToLong(byte value) {
    return ByteUtils.unsignedByteAsLong(value);
  }

  public byte intToByte(int value) {
    return intToByteLow(value);
  }

  public short intToShort(int value) {
    return ByteUtils.toShort(value);
  }

  public byte intToByteWide(int value) {
    return ByteUtils.highByte(value);
  }

  public byte intToByteLow(int value) {
    return ByteUtils.lowByte(value);
  }

  public byte[] readBytes(byte[] bytes, Counter cursor) {
    return ByteUtils.readRemaining(bytes, cursor);
  }

  public byte[] readBytes(byte[] bytes, Counter cursor, int size) {
    return ByteUtils.readBytes(bytes, cursor, size);
  }

  public byte[] readBytesAt(byte[] bytes, int offset) {
    return ByteUtils.tailBytes(bytes, offset);
  }

  public byte[] subBytes(byte[] bytes, int start, int size) {
    return ByteUtils.subBytes(bytes, start, size);
  }

  /**
   * Masks to 0..255, so 0xFF gives 255 rather than -1, and advances the cursor by one.
   */
  public int readUnsignedByte(byte[] bytes, Counter cursor) {
    return bytes[cursor.getAndIncrement()] & 0xFF;
  }

  /**
   * Reads two bytes at the cursor as a signed short and advances the cursor by two; FF FE gives -2
   * big-endian and -257 little-endian. The cursor moves before ByteBuffer.wrap checks bounds, so a
   * read past the end throws after moving it.
   */
  public int readShort(byte[] bytes, Counter start, boolean littleEndian) {
    return ByteBuffer.wrap(bytes, start.getAndAdd(2), 2)
                     .order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
                     .getShort();
  }

  public static int readIntSized(byte[] bit, Counter bitmap, boolean littleEndian, int sizeBytes) {
    return ByteUtils.readUnsigned(bit, bitmap, littleEndian, sizeBytes);
  }

  public int readIntMasked(byte[] bitmap, Counter cursor, boolean littleEndian, int size, int[] mask) {
    return ByteUtils.readUnsigned(bitmap, cursor, littleEndian, size, mask);
  }

  public int readIntSized(byte[] frame, int offset, boolean littleEndian, int byteSize) {
    return readIntMasked(frame, offset, littleEndian, byteSize, null);
  }

  /**
   * Assembles byteSize bytes from begin into an int, placing byte i at bit 8*i for little-endian
   * or at bit 8*(byteSize-1-i) for big-endian, so 12 34 gives 0x3412 or 0x1234. The shifted bytes
   * never overlap, so the additions act as a bitwise OR. At most four bytes fit, and four can give
   * a negative result.
   */
  public int readIntMasked(final byte[] bytes, int begin, boolean littleEndian, int byteSize, int[] mask) {
    int value = 0;
    int offset = 0;

    if (littleEndian) {
      for (int i = 0; i < byteSize; i++) {
        int data = byteToInt(bytes[begin++]);

        // mask[i] is ANDed into the i-th byte read from begin, whatever the byte order; a null or
        // shorter mask leaves the other bytes whole.
        if ((mask != null) && (i < mask.length)) {
          data = data & mask[i];
        }
        value = value + (data << (1 * 8 * i));
      }
    } else {
      for (int i = 0; i < byteSize; i++) {
        int data = byteToInt(bytes[begin++]);

        if ((mask != null) && (i < mask.length)) {
          data = data & mask[i];
        }
        value = value + (data << (1 * 8 * ((byteSize - 1) - i)));
      }
    }
    return value;
  }

  /**
   * Gives the fewest bytes that hold length with the top bit of the first byte clear, so 200 needs
   * 2; zero and negative lengths give 1.
   */
  public int lengthSize(int length) {
    if (length <= 0x7f) { // one byte: 0 - 127
      return 1;
    } else if (length <= 0x7fff) { // two bytes: 128 - 32767
      return 2;
    } else if (length <= 0x7fffff) { // three bytes: 32768 - 8388607
      return 3;
    } else {
      return 4; // four bytes - up to 2147483647
    }
  }

  /**
   * Prefixes encodeLength's output with the low byte of value as a tag, e.g. value 0x30 and length
   * 300 give 30 82 01 2C.
   */
  public byte[] encodeTagLength(int value, int length) {
    byte[] result = encodeLength(length);
    byte[] buf = new byte[result.length + 1];

    buf[0] = (byte) value;
    System.arraycopy(result, 0, buf, 1, result.length);
    return buf;
  }

  /**
   * Lengths below 0x80 take the short form from intToByteArray. Larger ones get a count byte of
   * 0x80 plus the number of big-endian bytes that follow, sized by lengthSize: 300 becomes 82 01
   * 2C, and 200 becomes 82 00 C8 rather than 81 C8.
   */
  public byte[] encodeLength(int length) {
    byte[] lengthBytes = new byte[0];

    if (length >= 0x80) {
      int size = lengthSize(length);

      lengthBytes = new byte[size + 1];
      lengthBytes[0] = (byte) (0x80 + size); // length size
      System.arraycopy(intToBytesSized(length, false, size), 0, lengthBytes, 1, size);
    } else {
      lengthBytes = intToByteArray(length);
    }
    return lengthBytes;
  }

  public byte[] encodeValue(int value) {
    return ByteUtils.newPaddedBytes(value);
  }

  public byte[] readBytesTail(byte[] results, int size) {
    return ByteUtils.padBytes(results, size);
  }

  public byte[] fillBytes(int prefixLength, byte value) {
    return ByteUtils.newFilledBytes(prefixLength, value);
  }

  public byte[] fillBytesAt(byte[] results, int size, byte value) {
    return ByteUtils.padBytes(results, size, value);
  }

  /**
   * A first byte below 0x80 is the value itself; otherwise its low seven bits become the high byte
   * and the next byte the low byte, so 81 2C reads as 300, the form encodeShortLength writes.
   */
  public int readTagValue(byte[] bytes, Counter counter) {
    int b = 0;
    int value = readByteValue(bytes, counter);

    if (value >= 0x80) {
      b = readByteValue(bytes, counter);
      value = ((value - 0x80) << 8) | b;
    }
    return value;
  }

  /**
   * Writes the tag, then the byte count as a plain number, then length in that many big-endian
   * bytes: tag 0x30 with length 5 gives 30 01 05, and with 300 gives 30 02 01 2C. Unlike
   * encodeLength, the count byte has no 0x80 flag and is present even for short lengths.
   */
  public byte[] encodeTagWithLength(int tag, int length) {
    int sizeLength = lengthSize(length);
    byte[] buf = new byte[sizeLength + 2];

    buf[0] = (byte) tag;
    buf[1] = (byte) sizeLength;
    byte[] bytes = intToBytesSized(length, false, sizeLength);
    System.arraycopy(bytes, 0, buf, 2, bytes.length);
    return buf;
  }

  public byte[] encodeHeader(int dw, int ctx, int tag, int length) {
    byte[] size = encodeLength(length);

    return buildHeader(dw, ctx, tag, size);
  }

  /**
   * Packs dw into bits 7-6, ctx into bit 5 and tag into bits 4-0, dropping any extra bits, then
   * appends the encoded size; dw 2, ctx 1, tag 3 give A3. encodeHeader supplies size from
   * encodeLength.
   */
  public byte[] buildHeader(int dw, int ctx, int tag, byte[] size) {
    byte h = intToByte(((dw & 0x03) << 6) | ((ctx & 0x01) << 5) | (tag & 0x1f));
    byte[] result = new byte[size.length + 1];

    result[0] = h;
    System.arraycopy(size, 0, result, 1, size.length);
    return result;
  }

  /**
   * Below 0x80 a single byte is written; otherwise two big-endian bytes with 0x80 added to the
   * first, so 300 (01 2C) becomes 81 2C. The flag stays distinct only while that first byte is
   * below 0x80, i.e. for lengths up to 0x7FFF.
   */
  public byte[] encodeShortLength(int length) {
    byte[] lengthBytes = new byte[0];

    if (length < 0x80) {
      lengthBytes = intToByteArray(length);
    } else {
      lengthBytes = intToBytesPair(length, false);
      lengthBytes[0] = intToByte(0x80 + lengthBytes[0]);
    }
    return lengthBytes;
  }

  /**
   * Reads a type byte and a single length byte, then reads that many value bytes for the three
   * listed types only. For any other type it logs and returns 0 with the cursor just after the
   * length byte, so the value bytes are not skipped.
   */
  public int readTagType(byte[] in, Counter cursor) {
    int result = 0;
    int type = readByteValue(in, cursor);
    int length = readByteValue(in, cursor);

    if ((type == 0x02) || (type == 0x0a) || (type == 0x04)) {
      result = readIntSized(in, cursor, false, length);
    } else {
      log.warn("Type is not found:" + Integer.toString(type, 16));
    }
    return result;
  }

  /**
   * Any type byte other than 0x04 gives 0 with only that byte consumed.
   */
  public int readNestedLength(byte[] in, Counter cursor) {
    int type = readByteValue(in, cursor);

    if (type == 0x04) {
      return readLength(in, cursor);
    } else {
      return 0;
    }
  }

  /**
   * Three bytes: type, length 1, then FF for true or 00 for false.
   */
  public byte[] encodeBoolean(boolean auto) {
    byte[] buffer = new byte[3];

    buffer[0] = 0x01; // BOOLEAN
    buffer[1] = 0x01;
    buffer[2] = auto ? (byte) 0xFF : 0;
    return buffer;
  }

  /**
   * The length byte is read and ignored, and the value is true only when it is exactly 0xFF, so 01
   * reads as false. On any other type it returns false with only the type byte consumed.
   */
  public boolean readBoolean(byte[] in, Counter cursor) {
    int type = readByteValue(in, cursor);

    if (type == 0x01) { // BOOLEAN
      int length = readByteValue(in, cursor);

      return readByteValue(in, cursor) == 255;
    } else {
      log.warn("not a boolean value, type={}", Integer.valueOf(type));
      return false;
    }
  }

  /**
   * Consumes the type byte without checking it, unlike readNestedLength, then decodes the length.
   */
  public int readSkipLength(byte[] in, Counter cursor) {
    int length = 0;
    int type = readByteValue(in, cursor);

    length = readLength(in, cursor);
    return length;
  }

  /**
   * Reverses encodeLength: a first byte below 0x80 is the length; otherwise its low seven bits
   * give how many big-endian bytes follow, so 82 01 2C reads as 300.
   */
  public int readLength(byte[] in, Counter cursor) {
    int value = 0;
    int type = readByteValue(in, cursor);

    if (type >= 0x80) {
      type = type - 0x80; // number of following bytes
      value = readIntSized(in, cursor, false, type);
    } else {
      value = type;
    }
    return value;
  }

  public byte[] transformBytes(byte[] values, boolean reverse) {
    return ByteUtils.resizeBytes(values, reverse);
  }

  public byte[] transformRange(byte[] values, int offset, int length, boolean reverse) {
    return ByteUtils.resizeBytes(values, offset, length, reverse);
  }

  public byte[] transformBits(byte[] values, int offset, int length, int bits, boolean reverse) {
    return ByteUtils.resizeBytes(values, offset, length, bits, reverse);
  }

  public int bitsToInt(int size, int value) {
    return ByteUtils.bitAt(size, value);
  }

  public int extractBits(int value, int offset, int size) {
    return ByteUtils.bitsFrom(value, offset, size);
  }

  public byte[] intToBytesSmall(int length) {
    return ByteUtils.randomBytes(length);
  }

  /**
   * Decodes with the platform default charset, then advances the cursor by length; a length
   * running past the end throws before the cursor moves.
   */
  public String readString(byte[] in, Counter cursor, int length) {
    String name = "";

    name = new String(in, cursor.get(), length);
    cursor.add(length);
    return name;
  }

  public String readStringCharset(byte[] in, Counter cursor, int length, Charset set) {
    String name = "";

    name = new String(in, cursor.get(), length, set);
    cursor.add(length);
    return name;
  }

  public int readIntCursor(byte[] bytes, Counter offset, boolean litteEndian) {
    return ByteUtils.readShort(bytes, offset, litteEndian);
  }

  /**
   * Reads one bit, not a byte: the cursor serves as a bit position and moves on by one. The flag
   * is passed on as readBitField's bigIndian argument.
   */
  public int readByteFlag(byte[] bytes, Counter offset, boolean litteEndian) {
    return readByteAt(bytes, offset.getAndIncrement(), litteEndian);
  }

  /**
   * Reads a size-bit field at the cursor's bit position and moves the cursor on by size bits, so
   * here the cursor counts bits.
   */
  public int readFieldAt(byte[] bytes, Counter offset, int size, boolean bigIndian) {
    return readBitField(bytes, offset.getAndAdd(size), size, bigIndian);
  }

  /**
   * offset and size are in bits: startIndex and endByteIndex are the first and last bytes the
   * field touches, and startBitJump is the offset within the first byte. Those bytes are joined
   * little-endian, shifted and masked to size low bits. With bigIndian false, offset 10 and size 3
   * give (input[1] >> 2) & 7.
   */
  public int readBitField(byte[] input, int offset, int size, boolean bigIndian) {
    int startIndex = offset / 8;
    int endByteIndex = (offset + size - 1) / 8;
    int startBitJump = offset - (startIndex * 8);
    int res = 0;

    if (startIndex < input.length) {
      // A field running past the end is read from its first byte alone, so its bits beyond the
      // array come back as zero.
      if (endByteIndex >= input.length) {
        endByteIndex = startIndex;
      }

      int value = readIntMasked(input, startIndex, true, endByteIndex - startIndex + 1, null);

      if (bigIndian) {
        // Bits count from the most significant end: a single bit at offset 10 reads one byte and
        // shifts it by 8 - 2 - 1 = 5, giving the third bit from the top of byte 1.
        value = value >> (((endByteIndex - startIndex) + 1) * 8) - startBitJump - 1;
      } else {
        value = value >> startBitJump;
      }

      int mask = 0;

      // Size low bits, e.g. 0b111 for size 3; size 0 gives a mask and result of 0.
      for (int i = 0; i < size; i++) {
        mask = mask | (1 << i);
      }
      value = value & mask;
      res = value;
    } else {
      res = -1;
    }
    return res;
  }

  /**
   * Value 26 gives "(0x1a)" followed by the looked-up name: the hex is lowercase and unpadded, and
   * the name is empty when not found.
   */
  public String formatWithHex(String template, int value, Object[][] fields) {
    return template + " (0x" + Integer.toHexString(value) + ") " + lookupName(value, fields);
  }

  /**
   * lookup[0] holds Integer keys and lookup[1] the String names at the same indexes; the first
   * matching key wins. Other element types throw ClassCastException, and lookup[1] must be at
   * least as long as lookup[0].
   */
  public String lookupName(int value, Object[][] lookup) {
    for (int i = 0; i < lookup[0].length; i++) {
      if (((Integer) lookup[0][i]).intValue() == value) {
        return (String) lookup[1][i];
      }
    }

    return "";
  }

  public void putBytes(Map<String, byte[]> map, String name, byte[] value) {
    map.put(name, value);
  }

  public void putInt2(Map<String, byte[]> map, String name, int value) {
    map.put(name, intToBytesQuad(value, true));
  }

  /**
   * The short is widened to its unsigned value before being written as two bytes, so -1 is stored
   * as 0xFFFF.
   */
  public void putShort2(Map<String, byte[]> map, String name, short value) {
    putBytes(map, name, intToBytesPair(shortToInt(value), true));
  }

  public void putByte(Map<String, byte[]> map, String name, byte value) {
    putBytes(map, name, intToByteArray(byteToInt(value)));
  }

  public void putBoolean(Map<String, byte[]> map, String name, boolean value) {
    putBytes(map, name, intToByteArray(value ? 1 : 0));
  }

  public String toBase64(byte[] bytes) {
    return ColorDepthValidator.toBase64(bytes);
  }

  public void writeFile(File f, byte[] bytes) throws IOException {
    ColorDepthValidator.writeFile(f, bytes);
  }

  protected DataBlock createSettings() {
    return new DataBlock(this);
  }

  /**
   * Builds the settings on first use and returns the same instance afterwards; after
   * setSettings(null) the next call builds a new one.
   */
  public DataBlock getSettings() {
    if (settings == null) {
      settings = createSettings();
    }
    return settings;
  }

  public void setSettings(DataBlock settings) {
    this.settings = settings;
  }

  public byte[] intToBytesSized(int value, boolean litteEndian, int bytes) {
    return ByteUtils.intToBytes(value, litteEndian, bytes);
  }

  public byte[] longToBytes(long value, boolean littleEndian) {
    return ByteUtils.longToIntBytes(value, littleEndian);
  }

  public byte[] longToBytesAlt(long value, boolean littleEndian) {
    return ByteUtils.longToBytes(value, littleEndian);
  }

  public byte[] intToBytesPair(int value, boolean littleEndian) {
    return ByteUtils.intToShortBytes(value, littleEndian);
  }

  public byte[] intToBytesQuad(int value, boolean littleEndian) {
    return ByteUtils.intToBytes(value, littleEndian);
  }

  public byte[] intToByteArray(int value) {
    return ByteUtils.intToByteArray(value);
  }

  /**
   * Built directly with ByteBuffer: 0x01020304 gives 01 02 03 04 big-endian or 04 03 02 01
   * little-endian.
   */
  public byte[] intToBytes(int value, boolean littleEndian) {
    return ByteBuffer.allocate(4)
                     .order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
                     .putInt(value)
                     .array();
  }

  /**
   * Keeps only the low 16 bits, so 0x12345 gives 23 45 big-endian.
   */
  public byte[] shortToBytes(int value, boolean littleEndian) {
    return ByteBuffer.allocate(2)
                     .order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
                     .putShort((short) value)
                     .array();
  }

  public byte[] byteToArray(byte value) {
    return new byte[] { value };
  }

  public int readIntAt(byte[] in, int offset) {
    return byteToInt(in[offset]);
  }

  /**
   * Returns the raw signed byte, so 0xFF is -1, and advances the cursor by one.
   */
  public byte readSignedByte(byte[] bytes, Counter cursor) {
    return bytes[cursor.getAndIncrement()];
  }

  public long readLongValue(byte[] bytes, Counter cursor, boolean litteEndian) {
    return ByteUtils.readUnsignedInt(bytes, cursor, litteEndian);
  }

  public int readByteValue(byte[] bytes, Counter cursor) {
    return ByteUtils.readUnsigned(bytes, cursor);
  }

  public int readInt(byte[] bytes, Counter cursor, boolean litteEndian) {
    return ByteUtils.readInt(bytes, cursor, litteEndian);
  }

  /**
   * Returns the single bit at bit position offset, not a whole byte.
   */
  public int readByteAt(byte[] bytes, int offset, boolean litteEndian) {
    return readBitField(bytes, offset, 1, litteEndian);
  }

  /**
   * Reads four bytes at the cursor as a signed int and advances the cursor by four; the
   * readIntValue and readIntCursorAlt overloads delegate here.
   */
  public int readLongLow(byte[] in, Counter offset, boolean litteEndian) {
    return ByteBuffer.wrap(in, offset.getAndAdd(4), 4)
                     .order(litteEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
                     .getInt();
  }

  public long readLongAt2(byte[] in, int offset, boolean litteEndian) {
    return ByteUtils.readUnsignedIntAt(in, offset, litteEndian);
  }

  public int readIntAt(byte[] in, int offset, boolean litteEndian) {
    return ByteUtils.readUnsignedShortAt(in, offset, litteEndian);
  }

  public int readLongAt(byte[] in, int offset, boolean litteEndian) {
    return ByteUtils.readIntAt(in, offset, litteEndian);
  }

  public long readLongHigh(byte[] in, Counter offset, boolean litteEndian) {
    return ByteUtils.readLong(in, offset, litteEndian);
  }
}
