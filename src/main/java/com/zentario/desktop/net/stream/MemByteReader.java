package com.zentario.desktop.net.stream;

/**
 * In-memory byte reader: use a byte array in memory as a stream.
 */
public class MemByteReader extends ByteReader {

    /**
     * Initialise to stream in the given byte array.
     *
     * @param buffer the byte array to stream from
     * @param offset the offset to start from
     * @param length the data length, in bytes
     */
    public MemByteReader(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        position = offset;
        limit = offset + length;
    }

    /**
     * Get the position of the next byte to be read.
     *
     * @return the position
     */
    @Override
    public int getCursor() {
        return position;
    }

    @Override
    protected int refill(int elementSize, int count) throws Exception {
        throw new Exception("MemInStream overrun: end of stream");
    }
}
