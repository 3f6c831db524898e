/*
 * Static helpers for raw bytes and bits. They compare and search arrays, build separated strings,
 * and encode integers into byte arrays in either byte order and decode them back. They also
 * extract and set bit ranges, join and slice arrays, and format or parse hex text. Decoding comes
 * in two forms: the methods ending in At read from a fixed offset that is never written back. The
 * others take each index from the Counter passed in (getAndIncrement, getAndAdd, or get followed
 * by add), which lets one Counter be threaded through a series of reads. Most methods reduce to a
 * few primitives such as unsignedByte, bitsFrom and setBitValue, and the class declares no fields.
 */
package com.zentario.desktop.bytes;

import com.zentario.desktop.counter.api.ByteConstants;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Implementing ByteConstants lets DEFAULT_BYTES and BYTE_NAMES be used unqualified below; every
 * member here is static.
 */
public class ByteUtils implements ByteConstants {
	
	/**
	 * Null, empty and whitespace-only strings all count as blank, where whitespace is whatever
	 * String.trim strips (characters up to U+0020).
	 */
	public static boolean isBlank(String s) {
		if (s == null || s.trim().length() == 0)
			return true;
		return false;
	}
	
    /**
     * A length mismatch returns false before any element is read, so two empty arrays compare
     * equal; a null argument throws NullPointerException on the length read.
     */
    public static boolean equalBytes(byte[] buffer1, byte[] buffer2) {
        if (buffer1.length != buffer2.length)
            return false;
        for (int i = 0; i < buffer1.length; i++) {
            if (buffer1[i] != buffer2[i])
                return false;
        }
        return true;
    }

    public static boolean equalInts(int[] a, int[] b) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }

    /**
     * The bounds may be given in either order and both are inclusive: inRange(5, 9, 3) sorts them
     * to low 3, high 9 and returns true.
     */
    public static boolean inRange(int n, int a, int b) {
        int low, high;
        if (a > b) {
            low = b;
            high = a;
        } else {
            low = a;
            high = b;
        }
        return (n >= low && n <= high) ? true : false;
    }

    /**
     * True only when every bit set in bits is also set in number: hasBits(0b1010, 0b0010) is true,
     * hasBits(0b1010, 0b0110) is false, and bits = 0 always gives true.
     */
    public static boolean hasBits(int number, int bits) {
        return (bits == (number & bits));
    }

    /**
     * regex is a regular expression, and the loop stops at the first pass that leaves the length
     * unchanged. "a   b" with regex = two spaces and replacement = one space becomes "a  b", then "a b". A
     * same-length replacement makes only one pass.
     */
    public static String replaceAllRepeatedly(String s, String regex, String replacement) {
        String next = s.replaceAll(regex, replacement);
        while (next.length() != s.length()) {
            s = next;
            next = s.replaceAll(regex, replacement);
        }
        return s;
    }

    /**
     * Linear scan over key/value rows; rows whose length is not exactly 2 are skipped, the first
     * matching row wins when keys repeat, and null means no row matched.
     */
    public static Object lookupValue(Object key, Object[][] table) {
        for (Object[] entry : table) {
            if (entry.length != 2) {
                continue;
            }
            if (entry[0].equals(key)) {
                return entry[1];
            }
        }
        return null;
    }

    /**
     * Calls o.equals on each element, so o must be non-null while null elements in the array are
     * simply non-matching.
     */
    public static boolean containsObject(Object o, Object[] objects) {
        for (Object object : objects) {
            if (o.equals(object))
                return true;
        }
        return false;
    }

    public static boolean containsInt(int n, int[] integers) {
        for (int integer : integers) {
            if (n == integer)
                return true;
        }
        return false;
    }

    /**
     * Stops at the first row that contains o; an empty outer array gives false.
     */
    public static boolean containsInRows(Object o, Object[][] rows) {
        for (Object[] row : rows) {
            if (containsObject(o, row))
                return true;
        }
        return false;
    }

    /**
     * A fresh Random is built on every call; size 0 yields an empty array and a negative size
     * throws NegativeArraySizeException.
     */
    public static byte[] randomBytes(int size) {
        Random random = new Random();
        byte[] bs = new byte[size];
        random.nextBytes(bs);
        return bs;
    }

    public static void appendItem(StringBuffer sb, String s, boolean isFirst) {
        appendItem(sb, s, ",", isFirst);
    }

    /**
     * The caller tracks whether this is the first item; only the first is written without the
     * separator in front.
     */
    public static void appendItem(StringBuffer sb, String s, String sep,
            boolean isFirst) {
        if (isFirst) {
            sb.append(s);
        } else {
            sb.append(sep).append(s);
        }
    }

    public static void appendItem(StringBuffer sb, String s) {
        appendItemWithSeparator(sb, s, ",");
    }

    /**
     * Unlike the isFirst overloads, the decision comes from the buffer itself: while sb is still
     * empty no separator is added. So appending "" and then "a" gives "a", not ",a", and text
     * already in sb gets a separator before s.
     */
    public static void appendItemWithSeparator(StringBuffer sb, String s,
            String sep) {
        if (sb.length() == 0) {
            sb.append(s);
        } else {
            sb.append(sep).append(s);
        }
    }

    /**
     * Uses an explicit first flag rather than the buffer length, so empty items still get
     * separators: ["a","b","c"] with "-" gives "a-b-c", ["", "x"] gives "-x", and an empty list
     * gives "".
     */
    public static String join(List<String> list, String separator) {
        boolean isFirst = true;
        StringBuffer result = new StringBuffer("");
        for (String line : list) {
            appendItem(result, line, separator, isFirst);
            isFirst = false;
        }
        return result.toString();
    }

    /**
     * Leaves list holding only elements also found in list2. collectMissing puts every element of
     * list absent from list2 into buffer, and each is then removed by one List.remove call.
     * Example: list [a,b,c], list2 [b] gives buffer [a,c] and list [b]. buffer is appended to, not
     * cleared, so anything already in it is also removed from list.
     */
    public static void subtractList(List<String> list, List<String> list2,
            List<String> buffer) {
        // Argument order matters: list2 is the reference and list supplies the candidates.
        collectMissing(list2, list, buffer);
        for (String line : buffer) {
            list.remove(line);
        }
    }

    /**
     * Adds each element of list2 not contained in list to buffer, in list2 order and keeping
     * duplicates; nothing is removed from either input.
     */
    public static void collectMissing(List<String> list,
            List<String> list2, List<String> buffer) {
        for (String line : list2) {
            if (list.contains(line))
                continue;
            buffer.add(line);
        }
    }

    /**
     * Compares match byte by byte against source starting at pos. Any index error, such as match
     * running past the end of source or a negative pos, is caught and reported as false. An empty
     * match returns true for any pos.
     */
    public static boolean matchesAt(byte[] source, int pos, byte[] match) {
        try {
            for (int i = 0; i < match.length; i++) {
                if (source[pos + i] != match[i])
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    
    /**
     * Same comparison as the overload above with the last two parameters swapped.
     */
    public static boolean matchesAt(byte[] source, byte[] match, int pos) {
        try {
            for (int i = 0; i < match.length; i++) {
                if (source[pos + i] != match[i])
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Writes the low noBytes bytes of value. Big-endian puts the most significant of them first:
     * value 0x1234 with noBytes 3 gives 00 12 34 big-endian and 34 12 00 little-endian. Higher
     * bytes are dropped.
     */
    public static byte[] longToBytes(long value, boolean littleEndian,
            int noBytes) {
        byte[] bs = new byte[noBytes];
        if (littleEndian) {
            for (int i = 0; i < noBytes; i++) {
                bs[i] = (byte) ((value >> (i * 8)) & 0xFF);
            }
        } else {
            for (int i = 0; i < noBytes; i++) {
                bs[i] = (byte) ((value >> ((noBytes - 1 - i) * 8)) & 0xFF);
            }
        }
        return bs;
    }

    /**
     * Int counterpart of the method above, with the same layout rules.
     */
    public static byte[] intToBytes(int value, boolean littleEndian,
            int noBytes) {
        byte[] bs = new byte[noBytes];
        if (littleEndian) {
            for (int i = 0; i < noBytes; i++) {
                bs[i] = (byte) ((value >> (i * 8)) & 0xFF);
            }
        } else {
            for (int i = 0; i < noBytes; i++) {
                bs[i] = (byte) ((value >> ((noBytes - 1 - i) * 8)) & 0xFF);
            }
        }
        return bs;
    }

    /**
     * One-element array holding only bits 0-7: 0x1FF becomes {0xFF}.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] { (byte) (value & 0xFF), };
    }

    /**
     * The arithmetic shift copies the sign into the upper bits, but the 0xFF mask discards them,
     * so (short)-2 big-endian is FF FE.
     */
    public static byte[] shortToBytes(short s, boolean littleEndian) {
        if (littleEndian) {
            return new byte[] { (byte) (s & 0xFF),
                    (byte) ((s >> 8) & 0xFF) };
        } else {
            return new byte[] { (byte) ((s >> 8) & 0xFF),
                    (byte) (s & 0xFF) };
        }
    }

    /**
     * Keeps only the low 16 bits of i: 0x12345 big-endian becomes 23 45.
     */
    public static byte[] intToShortBytes(int i, boolean littleEndian) {
        if (littleEndian) {
            return new byte[] { (byte) (i & 0xFF),
                    (byte) ((i >> 8) & 0xFF) };
        } else {
            return new byte[] { (byte) ((i >> 8) & 0xFF),
                    (byte) (i & 0xFF) };
        }
    }

    public static byte[] intToBytes(int i, boolean littleEndian) {
        if (littleEndian) {
            return new byte[] { (byte) (i & 0xFF),
                    (byte) ((i >> 8) & 0xFF),
                    (byte) ((i >> 16) & 0xFF),
                    (byte) ((i >> 24) & 0xFF) };
        } else {
            return new byte[] { (byte) ((i >> 24) & 0xFF),
                    (byte) ((i >> 16) & 0xFF),
                    (byte) ((i >> 8) & 0xFF),
                    (byte) (i & 0xFF) };
        }
    }

    /**
     * Encodes only the low 32 bits of the long, in the same layout as intToBytes(int, boolean).
     */
    public static byte[] longToIntBytes(long i, boolean littleEndian) {
        if (littleEndian) {
            return new byte[] { (byte) (i & 0xFF),
                    (byte) ((i >> 8) & 0xFF),
                    (byte) ((i >> 16) & 0xFF),
                    (byte) ((i >> 24) & 0xFF) };
        } else {
            return new byte[] { (byte) ((i >> 24) & 0xFF),
                    (byte) ((i >> 16) & 0xFF),
                    (byte) ((i >> 8) & 0xFF),
                    (byte) (i & 0xFF) };
        }
    }

    /**
     * Fixed eight-byte form; big-endian begins with bits 56-63.
     */
    public static byte[] longToBytes(long i, boolean littleEndian) {
        if (littleEndian) {
            return new byte[] { (byte) (i & 0xFF),
                    (byte) ((i >> 8) & 0xFF),
                    (byte) ((i >> 16) & 0xFF),
                    (byte) ((i >> 24) & 0xFF),
                    (byte) ((i >> 32) & 0xFF),
                    (byte) ((i >> 40) & 0xFF),
                    (byte) ((i >> 48) & 0xFF),
                    (byte) ((i >> 56) & 0xFF) };
        } else {
            return new byte[] { (byte) ((i >> 56) & 0xFF),
                    (byte) ((i >> 48) & 0xFF),
                    (byte) ((i >> 40) & 0xFF),
                    (byte) ((i >> 32) & 0xFF),
                    (byte) ((i >> 24) & 0xFF),
                    (byte) ((i >> 16) & 0xFF),
                    (byte) ((i >> 8) & 0xFF),
                    (byte) (i & 0xFF), };
        }
    }

    public static int readUnsigned(byte[] buffer, Counter counter) {
        // The index comes from counter.getAndIncrement() and the byte is widened to 0..255.
        return unsignedByte(buffer[counter.getAndIncrement()]);
    }

    /**
     * Reads numberOfBytes bytes and places each in its own 8-bit slot, so + acts like OR.
     * bitmask[i] masks the i-th byte read, in stream order rather than by significance, and bytes
     * past the mask's end are unmasked. Example: big-endian 12 34 with mask {0x0F} gives 0x02 << 8
     * + 0x34 = 0x234. With four bytes a top bit of 1 yields a negative int.
     */
    public static int readUnsigned(byte[] bs, Counter counter,
            boolean littleEndian, int numberOfBytes, int[] bitmask) {
        int result = 0;
        int byteValue;
        if (littleEndian) {
            for (int i = 0; i < numberOfBytes; i++) {
                byteValue = unsignedByte(bs[counter.getAndIncrement()]);
                if (bitmask != null && i < bitmask.length) {
                    byteValue = byteValue & bitmask[i];
                }
                // Multiplication binds tighter than the shift, so this shifts by i * 8 bits.
                result += byteValue << i * 8;
            }
        } else {
            for (int i = 0; i < numberOfBytes; i++) {
                byteValue = unsignedByte(bs[counter.getAndIncrement()]);
                if (bitmask != null && i < bitmask.length) {
                    byteValue = byteValue & bitmask[i];
                }
                result += byteValue << (numberOfBytes - 1 - i) * 8;
            }
        }
        return result;
    }

    public static int readUnsigned(byte[] bs, Counter counter,
            boolean littleEndian, int numberOfBytes) {
        return readUnsigned(bs, counter, littleEndian, numberOfBytes, null);
    }

    /**
     * Single byte at offset as 0..255; nothing else moves.
     */
    public static int readUnsignedAt(byte[] bs, int offset) {
        return unsignedByte(bs[offset]);
    }
    
    /**
     * Same assembly and masking as the Counter version. offset is a local copy, so advancing it
     * inside the loops has no effect on the caller.
     */
    public static int readUnsignedMaskedAt(byte[] bs, int offset,
            boolean littleEndian, int numberOfBytes, int[] bitmask) {
        int result = 0;
        int byteValue;
        if (littleEndian) {
            for (int i = 0; i < numberOfBytes; i++) {
                byteValue = unsignedByte(bs[offset++]);
                if (bitmask != null && i < bitmask.length) {
                    byteValue = byteValue & bitmask[i];
                }
                result += byteValue << i * 8;
            }
        } else {
            for (int i = 0; i < numberOfBytes; i++) {
                byteValue = unsignedByte(bs[offset++]);
                if (bitmask != null && i < bitmask.length) {
                    byteValue = byteValue & bitmask[i];
                }
                result += byteValue << (numberOfBytes - 1 - i) * 8;
            }
        }
        return result;
    }
    
    /**
     * Returns the byte signed, unlike readUnsigned.
     */
    public static byte readByte(byte[] bs, Counter counter) {
        return bs[counter.getAndIncrement()];
    }

    /**
     * Java evaluates the left operand of + first, so the first byte read is the low byte in
     * little-endian and the high byte in big-endian. For example, 34 12 little-endian gives
     * 0x1234. The result is always 0..65535.
     */
    public static int readUnsignedShort(byte[] source,
            Counter counter, boolean littleEndian) {
        if (littleEndian) {
            return unsignedByte(source[counter.getAndIncrement()])
                    + (unsignedByte(source[counter.getAndIncrement()]) << 8);
        } else {
            return (unsignedByte(source[counter.getAndIncrement()]) << 8)
                    + unsignedByte(source[counter.getAndIncrement()]);
        }
    }

    /**
     * Builds the same 0..65535 value, then toShort reinterprets it as signed: FF FE big-endian
     * gives 0xFFFE, which is -2.
     */
    public static short readShort(byte[] bs, Counter counter,
            boolean littleEndian) {
        if (littleEndian) {
            return toShort(unsignedByte(bs[counter.getAndIncrement()])
                    + (unsignedByte(bs[counter.getAndIncrement()]) << 8));
        } else {
            return toShort((unsignedByte(bs[counter.getAndIncrement()]) << 8)
                    + unsignedByte(bs[counter.getAndIncrement()]));
        }
    }

    public static int readUnsignedShortAt(byte[] bs, int offset,
            boolean littleEndian) {
        if (littleEndian) {
            return unsignedByte(bs[offset++])
                    + (unsignedByte(bs[offset++]) << 8);
        } else {
            return (unsignedByte(bs[offset++]) << 8)
                    + unsignedByte(bs[offset++]);
        }
    }
    
    /**
     * The shifted byte is not masked, so it may sign-extend, but the cast to char keeps only the
     * low 16 bits. Little-endian 41 00 gives 'A'.
     */
    public static char readChar(byte[] bs, Counter counter,
            boolean littleEndian) {
        if (littleEndian) {
            return (char) ((bs[counter.getAndIncrement()] & 0xff) | (bs[counter
                    .getAndIncrement()] << 8));
        } else {
            return (char) ((bs[counter.getAndIncrement()] << 8) | (bs[counter
                    .getAndIncrement()] & 0xff));
        }
    }

    /**
     * The fourth byte lands in bits 24-31, so big-endian FF FF FF FE returns -2.
     */
    public static int readInt(byte[] bs, Counter counter, boolean littleEndian) {
        if (littleEndian) {
            return unsignedByte(bs[counter.getAndIncrement()])
                    + (unsignedByte(bs[counter.getAndIncrement()]) << 8)
                    + (unsignedByte(bs[counter.getAndIncrement()]) << 16)
                    + (unsignedByte(bs[counter.getAndIncrement()]) << 24);
        } else {
            return (unsignedByte(bs[counter.getAndIncrement()]) << 24)
                    + (unsignedByte(bs[counter.getAndIncrement()]) << 16)
                    + (unsignedByte(bs[counter.getAndIncrement()]) << 8)
                    + unsignedByte(bs[counter.getAndIncrement()]);
        }
    }

    public static int readIntAt(byte[] bs, int offset, boolean littleEndian) {
        if (littleEndian) {
            return unsignedByte(bs[offset++])
                    + (unsignedByte(bs[offset++]) << 8)
                    + (unsignedByte(bs[offset++]) << 16)
                    + (unsignedByte(bs[offset++]) << 24);
        } else {
            return (unsignedByte(bs[offset++]) << 24)
                    + (unsignedByte(bs[offset++]) << 16)
                    + (unsignedByte(bs[offset++]) << 8)
                    + unsignedByte(bs[offset++]);
        }
    }

    /**
     * Works in long via unsignedByteAsLong so a top byte of 0x80 or more stays positive: FF FF FF
     * FF gives 4294967295 rather than -1.
     */
    public static long readUnsignedInt(byte[] bs, Counter counter,
            boolean littleEndian) {
        if (littleEndian) {
            return unsignedByteAsLong(bs[counter.getAndIncrement()])
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 8L)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 16)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 24);
        } else {
            return (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 24)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 16)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 8)
                    + unsignedByteAsLong(bs[counter.getAndIncrement()]);
        }
    }

    public static long readUnsignedIntAt(byte[] bs, int offset,
            boolean littleEndian) {
        if (littleEndian) {
            return unsignedByteAsLong(bs[offset++])
                    + (unsignedByteAsLong(bs[offset++]) << 8)
                    + (unsignedByteAsLong(bs[offset++]) << 16)
                    + (unsignedByteAsLong(bs[offset++]) << 24);
        } else {
            return (unsignedByteAsLong(bs[offset++]) << 24)
                    + (unsignedByteAsLong(bs[offset++]) << 16)
                    + (unsignedByteAsLong(bs[offset++]) << 8)
                    + unsignedByteAsLong(bs[offset++]);
        }
    }

    /**
     * Eight bytes assembled in long arithmetic; a set bit 63 makes the result negative.
     */
    public static long readLong(byte[] bs, Counter counter,
            boolean littleEndian) {
        if (littleEndian) {
            return unsignedByteAsLong(bs[counter.getAndIncrement()])
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 8)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 16)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 24)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 32)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 40)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 48)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 56);
        } else {
            return (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 56)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 48)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 40)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 32)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 24)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 16)
                    + (unsignedByteAsLong(bs[counter.getAndIncrement()]) << 8)
                    + unsignedByteAsLong(bs[counter.getAndIncrement()]);
        }
    }

    public static long readLongAt(byte[] bs, int offset, boolean littleEndian) {
        if (littleEndian) {
            return unsignedByteAsLong(bs[offset++])
                    + (unsignedByteAsLong(bs[offset++]) << 8)
                    + (unsignedByteAsLong(bs[offset++]) << 16)
                    + (unsignedByteAsLong(bs[offset++]) << 24)
                    + (unsignedByteAsLong(bs[offset++]) << 32)
                    + (unsignedByteAsLong(bs[offset++]) << 40)
                    + (unsignedByteAsLong(bs[offset++]) << 48)
                    + (unsignedByteAsLong(bs[offset++]) << 56);
        } else {
            return (unsignedByteAsLong(bs[offset++]) << 56)
                    + (unsignedByteAsLong(bs[offset++]) << 48)
                    + (unsignedByteAsLong(bs[offset++]) << 40)
                    + (unsignedByteAsLong(bs[offset++]) << 32)
                    + (unsignedByteAsLong(bs[offset++]) << 24)
                    + (unsignedByteAsLong(bs[offset++]) << 16)
                    + (unsignedByteAsLong(bs[offset++]) << 8)
                    + (unsignedByteAsLong(bs[offset++]));
        }
    }

    /**
     * Converts the whole array to four bytes via the overloads below.
     */
    public static byte[] resizeBytes(byte[] source, boolean littleEndian) {
        return resizeBytes(source, 0, source.length, littleEndian);
    }

    public static byte[] resizeBytes(byte[] source, int offset, int size,
            boolean littleEndian) {
        return resizeBytes(source, offset, size, 4, littleEndian);
    }

    /**
     * Copies size bytes from source into a zero-filled array of newSize bytes. The bytes are
     * aligned to the low-order end: the start for little-endian and the end for big-endian. If the
     * most significant source byte has bit 7 set, that bit is moved to the top byte of the result.
     * For example, big-endian {0x81} to four bytes first becomes 00 00 00 01 and then 80 00 00 01.
     */
    public static byte[] resizeBytes(byte[] source, int offset, int size,
            int newSize, boolean littleEndian) {
        byte[] result = new byte[newSize];
        boolean isNegative;
        if (littleEndian) {
            // The most significant source byte is the last one in little-endian order and the
            // first one in big-endian order.
            isNegative = hasBits(unsignedByte(source[offset + size - 1]), 128);
        } else {
            isNegative = hasBits(unsignedByte(source[offset]), 128);
        }
        // With equal sizes the clear and set below hit the same byte, so the sign bit is restored
        // and the copy comes out unchanged.
        if (size == newSize) {
            for (int i = 0; i < result.length; i++) {
                result[i] = source[offset + i];
            }
        } else if (size < newSize) {
            if (littleEndian) {
                for (int i = 0; i < size; i++) {
                    result[i] = source[offset + i];
                }
            } else {
                for (int i = 0; i < size; i++) {
                    result[result.length - i - 1] = source[offset + size - i - 1];
                }
            }
        }
        // move the sign bit from the copied top byte to the top byte of the result
        if (isNegative) {
            // size - 1 and newSize - size are the positions where the copied top byte landed in
            // each layout.
            if (littleEndian) {
                result[size - 1] = toByte(unsignedByte(result[size - 1])
                        & 0x7F);
                result[result.length - 1] = toByte(unsignedByte(result[result.length - 1])
                        | 0x80);
            } else {
                result[newSize - size] = toByte(unsignedByte(result[newSize - size])
                        & 0x7F);
                result[0] = toByte(unsignedByte(result[0]) | 0x80);
            }
        }
        return result;
    }

    /**
     * Copies DEFAULT_BYTES into a zero-padded array of the requested length.
     */
    public static byte[] newPaddedBytes(int length) {
        return padBytes(DEFAULT_BYTES, length, (byte) 0);
    }

    public static byte[] padBytes(byte[] bytes, int length) {
        return padBytes(bytes, length, (byte) 0);
    }

    public static byte[] newFilledBytes(int length, byte by) {
        return padBytes(DEFAULT_BYTES, length, by);
    }

    /**
     * Fills all length bytes with by, then overwrites the front with at most length bytes of
     * input. Longer input is truncated and shorter input is padded on the right: {1,2} at length 4
     * with 0x7F gives 01 02 7F 7F.
     */
    public static byte[] padBytes(byte[] bytes, int length, byte by) {
        byte[] buffer = new byte[length];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = by;
        }
        System.arraycopy(bytes, 0, buffer, 0, bytes.length > length ? length
                : bytes.length);
        return buffer;
    }

    /**
     * True when length more bytes fit after counter.get(). The one-argument form passes length 0,
     * so it is true even when the position equals source.length.
     */
    public static boolean canRead(byte[] source, Counter counter, int length) {
        return (counter.get() + length) <= source.length ? true : false;
    }

    public static boolean canRead(byte[] source, Counter counter) {
        return canRead(source, counter, 0);
    }

    /**
     * Smallest number of bytes able to hold a non-negative n: 0x100 needs 2. Any negative n passes
     * the first test and gives 1.
     */
    public static int byteLength(int n) {
        if (n <= 0xFF) {
            return 1;
        } else if (n <= 0xFFFF) {
            return 2;
        } else if (n <= 0xFFFFFF) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * (short)-1 becomes 65535.
     */
    public static int unsignedShort(short s) {
        return s & 0xFFFF;
    }

    /**
     * Keeps the low 16 bits as signed: 0x1FFFE becomes -2.
     */
    public static short toShort(int i) {
        return (short) (i & 0x0000FFFF);
    }

    /**
     * (byte)-1 becomes 255. Nearly every decoder calls this first so the sign bit does not spread
     * into higher bits.
     */
    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Long result so callers can shift it by 24 or more bits without turning it negative.
     */
    public static long unsignedByteAsLong(byte b) {
        return b & 0xFFL;
    }

    public static byte toByte(int n) {
        return lowByte(n);
    }

    /**
     * Returns bits 8-15; bits above 15 are discarded.
     */
    public static byte highByte(int i) {
        return (byte) ((i >> 8) & 0xff);
    }

    public static byte lowByte(int i) {
        return (byte) (i & 0xff);
    }

    /**
     * Bit 0 is the least significant bit.
     */
    public static boolean testBit(byte by, int bitIndex) {
        return (bitAt(by, bitIndex) == 1);
    }

    public static int bitAt(byte by, int bitIndex) {
        return bitsFrom(unsignedByte(by), bitIndex, bitIndex);
    }

    public static int bitAt(int number, int bitIndex) {
        return bitsFrom(number, bitIndex, bitIndex);
    }

    public static int bitsOf(byte by, int bitIndex1, int bitIndex2) {
        return bitsFrom(unsignedByte(by), bitIndex1, bitIndex2);
    }

    /**
     * Extracts an inclusive bit range, with the ends in either order, and shifts it down to bit 0.
     * bitsFrom(0b10110, 1, 3) builds the mask 0b1110, keeps 0b0110, and shifts right by 1 to give
     * 3.
     */
    public static int bitsFrom(int number, int bitIndex1, int bitIndex2) {
        int low, high;
        if (bitIndex1 > bitIndex2) {
            low = bitIndex2;
            high = bitIndex1;
        } else {
            low = bitIndex1;
            high = bitIndex2;
        }
        int mask = 0;
        for (int j = low; j <= high; j++) {
            mask |= 1 << j;
        }
        return (number & mask) >> low;
    }

    public static int bitOf(long number, int bitIndex) {
        return (int) bitsOf(number, bitIndex, bitIndex);
    }

    /**
     * Long variant. It shifts with >>> so a range ending at bit 63 is not sign-extended.
     */
    public static long bitsOf(long number, int bitIndex1, int bitIndex2) {
        int low, high;
        if (bitIndex1 > bitIndex2) {
            low = bitIndex2;
            high = bitIndex1;
        } else {
            low = bitIndex1;
            high = bitIndex2;
        }
        long mask = 0;
        for (int j = low; j <= high; j++) {
            mask |= 1L << j;
        }
        return (number & mask) >>> low;
    }

    /**
     * Here the counter counts bits, not bytes: each call reads the one bit at the index from
     * getAndIncrement.
     */
    public static int readBit(byte[] bytes, Counter counter,
            boolean littleEndian) {
        return readBitAt(bytes, counter.getAndIncrement(), littleEndian);
    }

    public static int readBitAt(byte[] bytes, int offset, boolean littleEndian) {
        return readBitsAt(bytes, offset, 1, littleEndian);
    }

    /**
     * The counter moves by length bits; its prior value is the starting bit position.
     */
    public static int readBits(byte[] bytes, Counter counter, int length,
            boolean littleEndian) {
        return readBitsAt(bytes, counter.getAndAdd(length), length,
                littleEndian);
    }

    // offset is a bit position; returns -1 when it lies past the buffer
    public static int readBitsAt(byte[] bytes, int offset, int length,
            boolean littleEndian) {
        // startByte and endByte are the bytes holding the first and last requested bit, and
        // startBit is the first bit's position inside startByte.
        int startByte = offset / 8;
        int endByte = (offset + length - 1) / 8;
        int startBit = offset - (startByte * 8);
        int result = 0;
        if (startByte >= bytes.length) {
            result = -1;
        } else {
            // When the range runs past the last byte, only the start byte is loaded.
            if (endByte >= bytes.length) {
                endByte = startByte;
            }
            // The bytes are always loaded as a little-endian integer, with the first byte lowest;
            // the littleEndian flag only chooses the shift below.
            result = readUnsignedMaskedAt(bytes, startByte, true, endByte - startByte
                    + 1, null);
            int moveBit = 0;
            // With the flag set, bit offset 0 is the top bit of a byte; without it, offset 0 is
            // the lowest bit. {0x80} at offset 0, length 1 reads 1 with the flag (shift 7) and 0
            // without it. Without the flag, {0xB4} at offset 2, length 3 shifts right by 2 to 0x2D
            // and masks to 0b101 = 5.
            if (littleEndian) {
                moveBit = (endByte - startByte + 1) * 8 - startBit - 1;
            } else {
                moveBit = startBit;
            }
            result = result >> moveBit;
            int mask = 0;
            for (int i = 0; i < length; i++) {
                mask |= 1 << i;
            }
            result = result & mask;
        }
        return result;
    }

    /**
     * In-place swap from both ends toward the middle; the middle element of an odd length stays
     * put, and empty or one-element arrays are untouched.
     */
    public static void reverse(byte[] bs) {
        int start = 0;
        int end = bs.length - 1;
        while (start < end) {
            byte b = bs[start];
            bs[start] = bs[end];
            bs[end] = b;
            start++;
            end--;
        }
    }

    /**
     * Element 0 is the lowest bit of the range: bitsToBooleans(0b0100, 1, 3) extracts 0b010 and
     * returns [false, true, false].
     */
    public static boolean[] bitsToBooleans(int number, int bit1, int bit2) {
        int integer = bitsFrom(number, bit1, bit2);
        int low, high;
        if (bit1 > bit2) {
            low = bit2;
            high = bit1;
        } else {
            low = bit1;
            high = bit2;
        }
        boolean[] result = new boolean[high - low + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = bitAt(integer, i) == 1 ? true : false;
        }
        return result;
    }

    public static int packBits(boolean[] bs) {
        return packBits(0, bs);
    }

    public static int packBits(byte[] bs) {
        return packBits(0, bs);
    }

    /**
     * Element i decides bit i of the result; bits at and above bs.length keep their value from n.
     * {true, false, true} starting from 0 gives 5.
     */
    public static int packBits(int n, boolean[] bs) {
        int result = n;
        for (int i = 0; i < bs.length; i++) {
            result = setBitValue(result, i, bs[i]);
        }
        return result;
    }

    /**
     * Only element values 0 and 1 change a bit; any other value leaves bit i as it was in n,
     * because setBitValue ignores it.
     */
    public static int packBits(int n, byte[] bs) {
        int result = n;
        for (int i = 0; i < bs.length; i++) {
            result = setBitValue(result, i, bs[i]);
        }
        return result;
    }

    public static int setBitValue(int n, int index, boolean isOne) {
        return setBitValue(n, index, toBit(isOne));
    }

    public static int toBit(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Values other than 0 and 1 match neither branch, so n comes back unchanged.
     */
    public static int setBitValue(int n, int index, int value) {
        int result = n;
        if (value == 0) {
            result = clearBit(result, index);
        } else if (value == 1) {
            result = setBit(result, index);
        }
        return result;
    }

    /**
     * The shift binds tighter than |, so this is n | (1 << index).
     */
    public static int setBit(int n, int index) {
        return n | 1 << index;
    }

    public static int clearBit(int n, int index) {
        return n & ~(1 << index);
    }

    /**
     * Copies the low indexEnd - indexStart + 1 bits of bits into n starting at indexStart.
     * setBitRange(0, 4, 6, 0b101) sets bits 4 and 6, clears 5, and returns 80. If indexStart >
     * indexEnd, n comes back unchanged.
     */
    public static int setBitRange(int n, int indexStart, int indexEnd, int bits) {
        int result = n;
        for (int i = indexStart; i <= indexEnd; i++) {
            result = setBitValue(result, i, bitAt(bits, i - indexStart));
        }
        return result;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] buffer = new byte[a.length + b.length];
        System.arraycopy(a, 0, buffer, 0, a.length);
        System.arraycopy(b, 0, buffer, a.length, b.length);
        return buffer;
    }

    public static String[] concat(String[] s1, String[] s2) {
        String[] buffer = new String[s1.length + s2.length];
        System.arraycopy(s1, 0, buffer, 0, s1.length);
        System.arraycopy(s2, 0, buffer, s1.length, s2.length);
        return buffer;
    }

    /**
     * Sums all lengths first so the result is allocated once, then copies each array after the
     * previous one; an empty outer array gives an empty result.
     */
    public static byte[] concat(byte[][] bss) {
        int length = 0;
        for (byte[] bs : bss) {
            length += bs.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] bs : bss) {
            System.arraycopy(bs, 0, result, offset, bs.length);
            offset += bs.length;
        }
        return result;
    }

    /**
     * Returns a new array one byte longer; a itself is left as it was.
     */
    public static byte[] append2(byte[] a, byte b) {
        return concat(a, new byte[] { b });
    }

    public static byte[] readRemaining(byte[] bs, Counter counter) {
        return readBytes(bs, counter, bs.length - counter.get());
    }

    /**
     * Copies from counter.get() before calling counter.add, so a copy that throws for a bad range
     * leaves the counter where it was.
     */
    public static byte[] readBytes(byte[] bs, Counter counter, int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(bs, counter.get(), buffer, 0, buffer.length);
        counter.add(length);
        return buffer;
    }

    /**
     * Returns a copy; a range beyond the array throws IndexOutOfBoundsException, and start equal
     * to the length in tailBytes gives an empty array.
     */
    public static byte[] subBytes(byte[] bs, int start, int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(bs, start, buffer, 0, buffer.length);
        return buffer;
    }

    public static byte[] tailBytes(byte[] bs, int start) {
        return subBytes(bs, start, bs.length - start);
    }

    public static String toHex(byte[] bs) {
        return toHex(bs, 0, bs.length);
    }

    public static String toHex(byte[] bs, int offset, int length) {
        return toHex(bs, offset, length, 16, "", " ");
    }

    /**
     * Each value gets prefix, and every value but the last gets separator. CRLF follows each
     * byteNumberInLine-th value, after its separator. {0x0A, 0xFF, 0x10} with 2 per line, "" and "
     * " gives "0A FF \r\n10". A byteNumberInLine of 0 or less never matches the count, so no line
     * breaks appear.
     */
    public static String toHex(byte[] bs, int offset, int length,
            int byteNumberInLine, String prefix, String separator) {
        StringBuffer result = new StringBuffer();
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            result.append(prefix + toHexByte(bs[i], false)
                    + (i + 1 == offset + length ? "" : separator));
            count++;
            if (count == byteNumberInLine) {
                result.append("\r\n");
                count = 0;
            }
        }
        return result.toString();
    }
    
    public static String toHex(short[] bs) {
        return toHex(bs, 0, bs.length);
    }

    public static String toHex(short[] bs, int offset, int length) {
        return toHex(bs, offset, length, 16, "", " ");
    }

    /**
     * Same layout as the byte form with four-digit values from toHexShort.
     */
    public static String toHex(short[] bs, int offset, int length,
            int byteNumberInLine, String prefix, String separator) {
        StringBuffer result = new StringBuffer();
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            result.append(prefix + toHexShort(bs[i], false)
                    + (i + 1 == offset + length ? "" : separator));
            count++;
            if (count == byteNumberInLine) {
                result.append("\r\n");
                count = 0;
            }
        }
        return result.toString();
    }

    public static String toHex(int[] ns) {
        return toHex(ns, 0, ns.length);
    }

    public static String toHex(int[] ns, int offset, int length) {
        return toHex(ns, offset, length, 16, "", " ");
    }

    public static String toHex(int[] ns, int offset, int length,
            int byteNumberInLine, String prefix, String separator) {
        StringBuffer result = new StringBuffer();
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            result.append(prefix + toHexInt(ns[i], false)
                    + (i + 1 == offset + length ? "" : separator));
            count++;
            if (count == byteNumberInLine) {
                result.append("\r\n");
                count = 0;
            }
        }
        return result.toString();
    }

    public static String toHex(long[] ns) {
        return toHex(ns, 0, ns.length);
    }

    public static String toHex(long[] ns, int offset, int length) {
        return toHex(ns, offset, length, 16, "", " ");
    }

    public static String toHex(long[] ns, int offset, int length,
            int byteNumberInLine, String prefix, String separator) {
        StringBuffer result = new StringBuffer();
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            result.append(prefix + toHexLong(ns[i], false)
                    + (i + 1 == offset + length ? "" : separator));
            count++;
            if (count == byteNumberInLine) {
                result.append("\r\n");
                count = 0;
            }
        }
        return result.toString();
    }

    /**
     * Formatter adds 2^8 to a negative Byte, so (byte)-1 prints as "FF" rather than "-1".
     */
    public static String toHexByte(byte b, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%02X", b);
    }

    /**
     * %02X is only a minimum width: (short)0x1234 prints "1234", and Formatter adds 2^16 to a
     * negative Short, so (short)-1 prints "FFFF".
     */
    public static String toHexByte(short s, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%02X", s);
    }

    public static String toHexShort(short s, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%04X", s);
    }

    /**
     * A negative int prints all 32 bits: -1 gives "FFFFFFFF", and 0x1FF gives "1FF" since the
     * width is never truncated.
     */
    public static String toHexByte(int n, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%02X", n);
    }

    public static String toHexShort(int n, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%04X", n);
    }

    public static String toHexInt(int n, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%08X", n);
    }

    /**
     * A negative long prints 16 digits regardless of the width of 2.
     */
    public static String toHexByte(long l, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%02X", l);
    }

    public static String toHexShort(long l, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%04X", l);
    }

    public static String toHexInt(long l, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%08X", l);
    }

    /**
     * Every long fits in 16 digits, so the output is always exactly 16 digits plus the optional
     * "0x".
     */
    public static String toHexLong(long l, boolean containsHeading) {
        return (containsHeading ? "0x" : "")
                + String.format("%016X", l);
    }

    public static String toByteName(byte b) {
        // The index is the unsigned value, so (byte)-1 looks up entry 255.
        return BYTE_NAMES[unsignedByte(b)];
    }

    /**
     * Parses two hex digits at a time, trimming whitespace between pairs. Both "0A ff 10" and
     * "0aff10" give {0x0A, 0xFF, 0x10}. Whitespace inside a pair or a non-hex digit throws
     * NumberFormatException, and a lone trailing digit makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static byte[] fromHex(String hex) {
        String left = hex.trim();
        // The byte count is unknown until parsing ends, so values are collected in a list first
        // and copied into an exact-size array afterwards.
        List<Byte> list = new LinkedList<Byte>();
        Byte by;
        while (left.length() != 0) {
            String firstByte = left.substring(0, 2);
            by = toByte(Integer.parseInt(firstByte, 16));
            list.add(by);
            left = left.substring(2);
            left = left.trim();
        }
        int i = 0;
        byte[] result = new byte[list.size()];
        for (Byte b : list) {
            result[i++] = b;
        }
        return result;
    }

    /**
     * Produces the same layout as toHex(byte[], int, int, int, String, String), reading each byte
     * into a local first.
     */
    public static String toHex2(byte[] bytes, int offset, int length,
            int numberInLine, String prefix, String separator) {
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        byte value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = bytes[i];
            buffer.append(prefix + toHexByte(value, false)
                    + (i + 1 == offset + length ? "" : separator));
            count++;
            if (count == numberInLine) {
                buffer.append("\r\n");
                count = 0;
            }
        }
        return buffer.toString();
    }
}
