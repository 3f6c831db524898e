/*
 * Expands packed rectangles from a run of flag bytes, two four-bit entries per byte with the high
 * nibble first, followed by values read with readVarInt. A set flag bit makes that dimension zero
 * instead of consuming a value. The first two dimensions are relative to the previous rectangle.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.app.clipboard.model.SizedRectangle;
import com.zentario.desktop.counter.api.Counter;

public class PartitionDecoder extends VarIntDecoder {
    public PartitionDecoder(RdpSession session) {
        super(session);
    }

    public static SizedRectangle[] decodeBlocks(TlvCodec codec, int count, byte[] rle) {
        // the flag bytes alone take one byte per two entries
        if (count < 0 || Math.ceil(count / 2.0) > rle.length) {
            throw new IllegalArgumentException("block count " + count + " exceeds data length " + rle.length);
        }
        SizedRectangle[] blocks = new SizedRectangle[count];
        SizedRectangle last = null;

        byte[] sizeFlag, values;
        int u, v = 0, shift = -1, strm = 0, code, dim;
        Counter read = TlvCodec.newCursor();

        sizeFlag = codec.readBytes(rle, read, (int) Math.ceil(count / 2.0));
        values = codec.readBytes(rle, read);

        // The cursor is reset because values is indexed from its own start. The flag bytes are
        // fetched by index with readIntAt instead.
        read.set(0);
        for (int i = 0; i < count; i++) {
            SizedRectangle rect = blocks[i] = new SizedRectangle();
            // each flag byte holds the flags of two entries
            if (shift < 0) {
                v = codec.readIntAt(sizeFlag, i / 2);
                shift = 1;
            }
            code = ((v >> (4 * shift)) & 0xf);
            for (int n = 0; n < 4; n++) {
                // Dimension n is zero when bit 8>>n is set. For n of 0 or 1 the previous
                // rectangle's value is added, so a stored 10 plus a read 5 gives 15. The first
                // rectangle, and dimensions 2 and 3, keep the value as read.
                u = codec.sameValue(code, (8 >> n)) ? 0 : readVarInt(codec, values, read);
                if (n < 2 && (last != null)) u += last.getDimension(n);
                rect.setDimension(n, u);
            }
            last = rect;
            shift--;
        }
        return blocks;
    }
}
