/*
 * Wraps an input stream with a pushback buffer and a running count of bytes consumed, and adds
 * big-endian primitive readers and a length-prefixed UTF reader. Each read drains the bytes pushed
 * back by unread before it touches the wrapped stream. unread puts bytes ahead of any still
 * buffered and lowers the count by their length. Successful reads raise the count, and takeCounter
 * hands it out and zeroes it, so a caller can measure how many bytes one message used.
 */
package com.zentario.desktop.core.client.protocol.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class RewindInputStream extends FilterInputStream implements ByteCounted {
    public RewindInputStream(InputStream source) {
        super(source);

        // Starts with a 64 KiB pushback buffer; unread swaps in a larger one when the pushed-back
        // bytes do not fit.
        capacity = 64 * 1024;
        buffer = new byte[capacity];
    }

    /**
     * Length of the current buffer; on overflow it grows to exactly the number of bytes held.
     */
    private int capacity = 0;
    /**
     * Pushed-back bytes occupy buffer[bufferPos, bufferEnd); when the two are equal nothing is
     * buffered.
     */
    private int bufferEnd = 0;
    private byte[] buffer = null;
    private int bufferPos = 0;

    /*
     * Returns immediately when the pushed-back buffer is exhausted, therefore
     * short reads will occur.
     */
    private final int readBuffered() throws IOException {
        // Buffered bytes are served first; only an empty buffer falls through to a single read of
        // the wrapped stream, which returns -1 at end of stream.
        if (bufferEnd - bufferPos <= 0)
            return in.read();

        return ((int) buffer[bufferPos++]) & 0xff;
    }

    private final int readBufferedInto(byte[] source, int offset, int length) throws IOException {
        int count = bufferEnd - bufferPos;

        if (count <= 0)
            return in.read(source, offset, length);

        // Copies no more than is buffered, so asking for 10 bytes with 4 pushed back returns 4,
        // and the rest come from the wrapped stream on the next call.
        count = Math.min(length, count);

        System.arraycopy(buffer, bufferPos, source, offset, count);

        bufferPos += count;

        return count;
    }

    public void unread(byte[] buffer, int offset, int length) {
        if (length == 0)
            return;

        // Subtracts from the byte count because the bytes are being "pushed
        // back".
        synchronized (this) {
            // Clamped at zero: with 3 bytes counted, unreading 5 leaves the count at 0.
            if (bytesRead - length > 0)
                bytesRead -= length;
            else
                bytesRead = 0;
        }

        // Bytes still waiting to be read. The new bytes go ahead of them, so the new bytes are
        // read first. Example: with 3 bytes left at positions 10..12 and 2 bytes unread, 3 + 2
        // fits, so the 3 slide to 2..4 and the new 2 fill 0..1, leaving bufferPos 0 and bufferEnd
        // 5.
        int bufferUsed = bufferEnd - bufferPos;

        // Make room for new space to be loaded "upper" part (end) of buffer.

        if (bufferUsed > 0 || length > capacity) {
            // Only an overflow reallocates: the new array holds exactly the leftover plus the new
            // bytes, and the leftover is copied after a gap of length bytes.
            if (bufferUsed + length > capacity) // Allocates a new buffer. Old
            // one will be GCed.
            {
                capacity = bufferUsed + length;

                byte[] newBuffer = new byte[capacity];
                System.arraycopy(this.buffer, this.bufferPos, newBuffer, length, bufferUsed);

                this.buffer = newBuffer;
            } else
                System.arraycopy(this.buffer, this.bufferPos, this.buffer, length, bufferUsed);
        }

        bufferPos = 0;
        bufferEnd = bufferUsed + length;

        // Pushed-back bytes always start at index 0, ahead of the shifted leftovers.
        System.arraycopy(buffer, offset, this.buffer, bufferPos, length);
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        // Only positive results are counted, so an end-of-stream -1 leaves the count unchanged.
        int bytesRead = readBufferedInto(b, off, len);

        synchronized (this) {
            if (bytesRead > 0)
                this.bytesRead += bytesRead;
        }

        return bytesRead;
    }

    public final int read() throws IOException {
        int n = readBuffered();

        synchronized (this) {
            if (n >= 0)
                bytesRead += 1;
        }

        return n;
    }

    public final void readFully(byte b[]) throws IOException {
        readFully(b, 0, b.length);
    }

    public final void readFully(byte b[], int off, int len) throws IOException {
        if (len < 0)
            throw new IndexOutOfBoundsException();

        InputStream in = this.in;

        int n = 0;

        // Loops over short reads until len bytes arrive and throws EOFException if the stream ends
        // first; the count grows by len only after success.
        while (n < len) {
            int count = readBufferedInto(b, off + n, len - n);

            if (count < 0)
                throw new EOFException();

            n += count;
        }

        synchronized (this) {
            bytesRead += len;
        }
    }

    public final boolean readBoolean() throws IOException {
        int ch = readBuffered();

        if (ch < 0)
            throw new EOFException();

        synchronized (this) {
            bytesRead += 1;
            return (ch != 0);
        }
    }

    public final byte readByte() throws IOException {
        int ch = readBuffered();

        if (ch < 0)
            throw new EOFException();

        synchronized (this) {
            bytesRead += 1;
        }

        return (byte) (ch);
    }

    public final int readUnsignedByte() throws IOException {
        int ch = readBuffered();

        if (ch < 0)
            throw new EOFException();

        synchronized (this) {
            bytesRead += 1;
        }

        return ch;
    }

    public final short readShort() throws IOException {
        InputStream in = this.in;
        int ch1 = readBuffered();
        int ch2 = readBuffered();

        // OR-ing the bytes gives a negative value only when one of them is -1, the end-of-stream
        // marker.
        if ((ch1 | ch2) < 0)
            throw new EOFException();

        synchronized (this) {
            bytesRead += 2;
        }

        // Big-endian: bytes 0x12 0x34 give 0x1234, and the short cast makes 0xFF 0xFE read as -2.
        return (short) ((ch1 << 8) + (ch2 << 0));
    }

    public final int readUnsignedShort() throws IOException {
        InputStream in = this.in;
        int ch1 = readBuffered();
        int ch2 = readBuffered();

        if ((ch1 | ch2) < 0)
            throw new EOFException();

        synchronized (this) {
            bytesRead += 2;
        }

        return (ch1 << 8) + (ch2 << 0);
    }

    public final char readChar() throws IOException {
        InputStream in = this.in;
        int ch1 = readBuffered();
        int ch2 = readBuffered();

        if ((ch1 | ch2) < 0)
            throw new EOFException();

        synchronized (this) {
            bytesRead += 2;
        }

        return (char) ((ch1 << 8) + (ch2 << 0));
    }

    public final int readInt() throws IOException {
        InputStream in = this.in;
        int ch1 = readBuffered();
        int ch2 = readBuffered();
        int ch3 = readBuffered();
        int ch4 = readBuffered();

        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();

        synchronized (this) {
            bytesRead += 4;
        }

        // Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    public final long readLong() throws IOException {
        InputStream in = this.in;
        long ch1 = readBuffered();
        long ch2 = readBuffered();
        long ch3 = readBuffered();
        long ch4 = readBuffered();

        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();

        synchronized (this) {
            bytesRead += 4;
        }

        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    public final String readUTF() throws IOException {
        // A two-byte unsigned length prefix, followed by that many encoded bytes; both reads add
        // to the count.
        int utflen = readUnsignedShort();
        // utflen bounds the character count, since each character takes at least one byte.
        StringBuffer str = new StringBuffer(utflen);
        byte bytearr[] = new byte[utflen];
        int c, char2, char3;
        int count = 0;

        readFully(bytearr, 0, utflen);

        while (count < utflen) {
            c = (int) bytearr[count] & 0xff;

            // The top four bits pick the form: 0-7 is one byte, 12-13 is two bytes, 14 is three
            // bytes; any other value throws, and each continuation byte must match 10xxxxxx.
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    count++;
                    str.append((char) c);
                    break;

                case 12:
                case 13:
                    // 110x xxxx 10xx xxxx
                    count += 2;

                    // Checks that the whole sequence fits within the prefixed length before
                    // reading its trailing bytes.
                    if (count > utflen)
                        throw new UTFDataFormatException();

                    char2 = (int) bytearr[count - 1];

                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();

                    // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, the character é.
                    str.append((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
                    break;

                case 14:
                    // 1110 xxxx 10xx xxxx 10xx xxxx
                    count += 3;

                    if (count > utflen)
                        throw new UTFDataFormatException();

                    char2 = (int) bytearr[count - 2];
                    char3 = (int) bytearr[count - 1];

                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();

                    str.append((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
                    break;

                default:
                    // 10xx xxxx, 1111 xxxx
                    throw new UTFDataFormatException();
            }
        }

        return new String(str);
    }

    /**
     * Bytes consumed since the last takeCounter, lowered by unread; updated under the object lock.
     */
    private int bytesRead;

    @Override
    public final synchronized ByteCount takeCounter() {
        // Hands the count out and zeroes it in one locked step, so no concurrent read is lost
        // between the two.
        ByteCount counter = new ByteCount(bytesRead);

        bytesRead = 0;

        return counter;
    }

    @Override
    public final synchronized int takeWrittenCount() {
        // This stream only reads, so its written count is always 0.
        return 0;
    }

    /**
     * Raises the count by n without reading anything.
     */
    public final synchronized void addCount(int n) {
        bytesRead += n;
    }

    public int getCount() {
        return bytesRead;
    }
}
