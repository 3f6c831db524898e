/*
 * Computes a 16-byte MD4 digest behind the MessageDigest engine methods. Input collects in a
 * 64-byte buffer, and processBlock mixes it into the four-word state each time it fills. Array
 * updates also feed whole blocks straight from the caller's array. The running byteCount gives
 * both the buffer position and the length that engineDigest pads in before it emits the state and
 * resets.
 */
package com.zentario.desktop.app.transport.crypto;

import java.security.MessageDigest;

/**
 *  This class implements the well-known MD4 message digest algorithm.
 */
public class MD4Digest extends MessageDigest implements Cloneable 
{
    private int state[];     // A: 0, B: 1, C: 2, D: 3
    private byte buffer[];
    /**
     * Scratch space for the current block's sixteen words, rewritten by every processBlock call,
     * so clones need no copy of it.
     */
    private int words[];
    private long byteCount;
    private static int blockSize = 64;

    public MD4Digest() 
    {
        super("MD4");
        state       = new int[4];
        buffer      = new byte[blockSize];
        words       = new int[blockSize/4];
        engineReset();
    }

    private MD4Digest(MD4Digest that) 
    {
        this();
        // this() has already allocated fresh arrays; copying state and buffer lets the clone and
        // the original be updated independently.
        this.state      = that.state.clone();
        this.buffer     = that.buffer.clone();
        this.byteCount  = that.byteCount;
    }

    public Object clone() 
    {
        return new MD4Digest(this);
    }

    public void engineReset() 
    {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        byteCount = 0;
        for (int i = 0; i < blockSize; i++)
            buffer[i] = 0;
    }

    public void engineUpdate(byte input) 
    {
        // The index is taken before counting, so the buffer is processed as soon as a byte lands
        // at index 63.
        int index = (int)(byteCount % blockSize);
        byteCount++;
        buffer[index] = input;
        if(index == blockSize-1)
            processBlock(buffer, 0);
    }

    public void engineUpdate(byte input[], int offset, int len) 
    {
        if (offset < 0 || len < 0 || offset+len > input.length)
            throw new ArrayIndexOutOfBoundsException();
        int bufferNdx = (int)(byteCount % blockSize);
        byteCount += len;
        // This is the number of bytes needed to fill the buffer. Example: with 10 bytes buffered
        // and len 100, partLen is 54, and those 54 bytes fill and process the buffer. The loop
        // then sees that 54+63 is not below 100, so it runs no block, and the last 46 bytes go to
        // buffer index 0.
        int partLen = blockSize - bufferNdx;
        int i = 0;
        if (len >= partLen) 
        {
            System.arraycopy(input, offset, buffer, bufferNdx, partLen);
            processBlock(buffer, 0);
            // Processes full 64-byte blocks directly from input while at least 64 bytes remain
            // from i.
            for (i = partLen; i + blockSize - 1 < len; i+= blockSize)
                processBlock(input, offset + i);
            bufferNdx = 0;
        }
        if (i < len) 
        {
            System.arraycopy(input, offset + i, buffer, bufferNdx, len - i);
        }
    }

    public byte[] engineDigest() 
    {
        int bufferNdx = (int)(byteCount % blockSize);
        // Pads the data so it ends 8 bytes short of a block boundary: 0x80, then zeros, then the
        // 64-bit little-endian bit count. With 3 bytes buffered, padLen is 53 and the 61-byte tail
        // completes the block. With 56 buffered, padLen is 64 and the tail spills into a whole
        // extra block.
        int padLen = (bufferNdx < 56) ? (56 - bufferNdx) : (120 - bufferNdx);
        byte tail[] = new byte[padLen + 8];
        tail[0] = (byte)0x80;
        for (int i = 0; i < 8; i++)
            tail[padLen+i] = (byte)((byteCount*8) >>> (8*i));
        engineUpdate(tail, 0, tail.length);
        byte result[] = new byte[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++)
                result[i*4+j] = (byte)(state[i] >>> (8*j));
        }
        // Returns the state to its initial values so the object can digest the next message.
        engineReset();
        return result;
    }

    private void processBlock(byte block[], int offset) 
    {
        for (int i = 0; i < blockSize/4; i++)
            words[i] = (block[offset++] & 0xFF) | 
                ((block[offset++] & 0xFF) << 8) |
                ((block[offset++] & 0xFF) << 16) |
                ((block[offset++] & 0xFF) << 24);
        int a = state[0], b = state[1], c = state[2], d = state[3];
        a = ff(a,b,c,d,words[0],3); d = ff(d,a,b,c,words[1],7);
        c = ff(c,d,a,b,words[2],11);b = ff(b,c,d,a,words[3],19);
        a = ff(a,b,c,d,words[4],3); d = ff(d,a,b,c,words[5],7);
        c = ff(c,d,a,b,words[6],11);b = ff(b,c,d,a,words[7],19);
        a = ff(a,b,c,d,words[8],3); d = ff(d,a,b,c,words[9],7);
        c = ff(c,d,a,b,words[10],11);b = ff(b,c,d,a,words[11],19);
        a = ff(a,b,c,d,words[12],3); d = ff(d,a,b,c,words[13],7);
        c = ff(c,d,a,b,words[14],11);b = ff(b,c,d,a,words[15],19);
        a = gg(a,b,c,d,words[0],3); d = gg(d,a,b,c,words[4],5);
        c = gg(c,d,a,b,words[8],9); b = gg(b,c,d,a,words[12],13);
        a = gg(a,b,c,d,words[1],3); d = gg(d,a,b,c,words[5],5);
        c = gg(c,d,a,b,words[9],9); b = gg(b,c,d,a,words[13],13);
        a = gg(a,b,c,d,words[2],3); d = gg(d,a,b,c,words[6],5);
        c = gg(c,d,a,b,words[10],9);b = gg(b,c,d,a,words[14],13);
        a = gg(a,b,c,d,words[3],3); d = gg(d,a,b,c,words[7],5);
        c = gg(c,d,a,b,words[11],9);b = gg(b,c,d,a,words[15],13);
        a = hh(a,b,c,d,words[0],3); d = hh(d,a,b,c,words[8],9);
        c = hh(c,d,a,b,words[4],11);b = hh(b,c,d,a,words[12],15);
        a = hh(a,b,c,d,words[2],3); d = hh(d,a,b,c,words[10],9);
        c = hh(c,d,a,b,words[6],11);b = hh(b,c,d,a,words[14],15);
        a = hh(a,b,c,d,words[1],3); d = hh(d,a,b,c,words[9],9);
        c = hh(c,d,a,b,words[5],11);b = hh(b,c,d,a,words[13],15);
        a = hh(a,b,c,d,words[3],3); d = hh(d,a,b,c,words[11],9);
        c = hh(c,d,a,b,words[7],11);b = hh(b,c,d,a,words[15],15);
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * ff picks each bit from c or d according to b, gg takes the majority of b, c and d, and hh
     * takes their xor. Each adds x and its round constant, then rotates left by s.
     */
    private int ff(int a, int b, int c, int d, int x, int s) 
    {
        int t = a + ((b & c) | ((~b) & d)) + x;
        return (t << s) | (t >>> (32-s));
    }

    private int gg(int a, int b, int c, int d, int x, int s) 
    {
        int t = a + ((b & (c | d)) | (c & d)) + x + 0x5a827999;
        return (t << s) | (t >>> (32-s));
    }

    private int hh(int a, int b, int c, int d, int x, int s) 
    {
        int t = a + (b ^ c ^ d) + x + 0x6ed9eba1;
        return (t << s) | (t >>> (32-s));
    }
}
