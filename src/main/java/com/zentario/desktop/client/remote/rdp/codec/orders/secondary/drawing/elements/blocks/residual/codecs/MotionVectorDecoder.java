package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class MotionVectorDecoder extends VarIntDecoder {
    public MotionVectorDecoder(RdpSession session) {
        super(session);
    }

    public static int[][] decodeMotionVectors(TlvCodec codec, int total, byte[] motion, int width, int height) {
        // the flag bytes alone take one byte per four entries
        if (total < 0 || Math.ceil(total / 4.0) > motion.length) {
            throw new IllegalArgumentException("motion vector count " + total + " exceeds data length " + motion.length);
        }
        int[][] motionVectors = new int[0][2];
        int[] master = new int[]{width, height};

        Counter read = TlvCodec.newCursor();

        byte[] aMvs;
        int v = 0, c = 0, s = -1, strm = 0, subs;
        int[][] mvs = new int[total][2];

        // For example, 5 entries need 2 flag bytes. Everything after the flag bytes is value data.
        aMvs = codec.readBytes(motion, read, (int) Math.ceil(total / 4.0));
        motion = codec.readBytes(motion, read);

        // the values are read from the start of the remaining bytes
        read.set(0);
        for (int i = 0; i < total; i++) {
            // each flag byte holds the flags of four entries
            if (s < 0) {
                // s restarts at 3 for each new flag byte, so the first of its four entries uses
                // the highest shift.
                v = codec.readIntAt(aMvs, i / 4);
                s = 3;
            }

            subs = ((v >> (2 * s)) & 0xf);
            for (int n = 0; n < 2; n++) {
                // If the flag bit for component n is set (2 for x, 1 for y), that component is 0
                // and no bytes are read. Otherwise a varint is read.
                mvs[i][n] = codec.sameValue(subs, (2 >> n)) ? 0 : readVarInt(codec, motion, read);
            }
            s--;
        }

        // each entry is relative to the previous one
        for (int[] mv : mvs) {
            // This is a running sum that starts from width and height. For example, width 10,
            // height 20 and entries (2,0),(1,1) give (12,20),(13,21). Each entry is updated before
            // it becomes the base for the next.
            mv[0] += master[0];
            mv[1] += master[1];
            master = mv;
        }
        return mvs;
    }
}
