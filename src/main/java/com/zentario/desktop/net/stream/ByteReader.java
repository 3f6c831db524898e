/*
 * Reads big-endian integers, raw bytes and length-prefixed byte strings from the buffer window
 * that runs from position to limit. Each read either checks the window with ensureBytes or works
 * through clampLength in chunks. When the window is too short, the read calls the subclass's
 * refill, and the subclass decides whether more data appears; the in-memory subclass always
 * throws. Subclasses supply only refill and getCursor.
 */
package com.zentario.desktop.net.stream;

/**
 * 数据读取器
 */
public abstract class ByteReader {

    /**
     * 内部参数
     */
    public static int MAX_STRING_LENGTH = 65535;

    /**
     * 区域
     */
    protected byte[] buffer;

    /**
     * 区域游标
     */
    protected int position;

    /**
     * 区域边界
     */
    protected int limit;

    protected ByteReader() {
    }

    public final int getPosition() {
        return position;
    }

    public final int getLimit() {
        return limit;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    /**
     * clampLength returns this value as the number of elements now available.
     */
    protected abstract int refill(int elementSize, int count) throws Exception;

    /**
     * 偏移方法：使当前position偏移n个字节
     */
    public final void skip(int n) throws Exception {
        while (n > 0) {
            // Each pass advances by as many bytes as fit before limit. For example, with position
            // 10, limit 15 and n 8, the first step is 5 and the remaining 3 go through refill.
            int n2 = clampLength(1, n);
            position += n2;
            n -= n2;
        }
    }

    /**
     * 从流中读取字节
     *
     * @param empty  数据
     * @param offset 偏移
     * @param length 长度
     */
    public void readBytes(byte[] empty, int offset, int length) throws Exception {
        int index = offset;
        int toIndex = index + length;
        while (index < toIndex) {
            int length3 = clampLength(1, toIndex - index);
            System.arraycopy(buffer, position, empty, index, length3);
            position += length3;
            index += length3;
        }
    }

    public final int readByte() throws Exception {
        ensureBytes(1);
        // The byte is sign-extended, so 0xFF comes back as -1; readU8 gives 0..255.
        return buffer[position++];
    }

    public final int readShort() throws Exception {
        ensureBytes(2);
        // Only the first byte is sign-extended, so the bytes FF 01 give -256 | 1 = -255.
        int n = buffer[position++] << 8;
        return n | (buffer[position++] & 0xFF);
    }

    public final int readInt() throws Exception {
        ensureBytes(4);
        int n = buffer[position++] << 24;
        n |= (buffer[position++] & 0xFF) << 16;
        n |= (buffer[position++] & 0xFF) << 8;
        return n | (buffer[position++] & 0xFF);
    }

    public final int readU8() throws Exception {
        return readByte() & 255;
    }

    public final int readU16() throws Exception {
        return readShort() & 65535;
    }

    public final int readU32() throws Exception {
        // Masking with -1 keeps all 32 bits, so values from 0x80000000 up come back negative.
        return readInt() & -1;
    }

    public final int readUnsignedByteAlias() throws Exception {
        return readU8();
    }

    public final int readUnsignedShortAlias() throws Exception {
        return readU16();
    }

    public final int readUnsignedIntAlias() throws Exception {
        return readU32();
    }

    // 读取3个字节，放入高24位
    public final int readInt16Hi() throws Exception {
        ensureBytes(3);
        // For example, the bytes 01 02 03 give 0x01020300, and the low byte is always zero.
        return buffer[position++] << 24 | (buffer[position++] & 0xFF) << 16 | (buffer[position++] & 0xFF) << 8;
    }

    public final int readInt24() throws Exception {
        ensureBytes(3);
        // Only the first byte carries the sign, so FF FF FF gives -1 and 7F FF FF gives 8388607.
        return buffer[position++] << 16 | (buffer[position++] & 0xFF) << 8 | (buffer[position++] & 0xFF);
    }

    /**
     * Convenience diagnostic method - return an absolute position in the
     * stream.
     *
     * @return the position
     */
    public abstract int getCursor();

    public boolean hasRemaining() {
        return limit != position;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Get the available length optimized for the element size.
     */
    public final int clampLength(int elementSize, int count) throws Exception {
        // Three cases with position 10 and limit 15: elementSize 1 with count 4 fits and returns
        // 4; count 8 returns the 5 that fit; elementSize 8 fits no element and defers to refill.
        if (position + elementSize * count > limit) {
            if (position + elementSize > limit) {
                return refill(elementSize, count);
            }
            return (limit - position) / elementSize;
        }
        return count;
    }

    /**
     * Ensure that the given number of bytes are available before reading.
     *
     * @param count the number of bytes
     */
    public final void ensureBytes(int count) throws Exception {
        if (position + count > limit) {
            // The return value is ignored, and the reads that follow index buffer directly, so
            // refill has to leave count bytes readable or throw.
            refill(count, 1);
        }
    }

    /**
     * Read a string.
     */
    public final String readString() throws Exception {
        // The prefix counts bytes, and each byte becomes one char.
        int n = readU32();
        if (n > MAX_STRING_LENGTH) {
            throw new Exception("InStream max string length exceeded");
        }

        char[] chars;
        chars = new char[n];
        int i = 0;
        while (i < n) {
            int j = i + clampLength(1, n - i);
            while (i < j) {
                // Each byte maps to the char with the same value 0..255, so multi-byte encodings
                // are not decoded.
                chars[(i++)] = (char) (buffer[position++] & 0xFF);
            }
        }
        return new String(chars);
    }

}
