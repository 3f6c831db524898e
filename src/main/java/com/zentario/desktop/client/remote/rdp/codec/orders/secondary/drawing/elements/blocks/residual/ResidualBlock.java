/*
 * Base for order bodies whose items are decoded selectively from a presence mask. Subclasses
 * supply the item count, the mask length, the per-item decoding and the block to use next. It also
 * carries a rectangle and a boolean, which ModeBlock sets after decoding.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.app.clipboard.model.Rectangle2;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.DrawingOrder;
import com.zentario.desktop.counter.api.Counter;

public abstract class ResidualBlock extends DrawingOrder {
    boolean flag;
    Rectangle2 palette;

    public ResidualBlock(RdpSession session) {
        super(session);
    }

    public abstract int getOffset();

    public abstract int getCount();

    public abstract int getLength();

    public abstract void decodeItem(int i, int dataSize, boolean copy, byte[] buf, Counter read);

    @Override
    public void decode(byte[] buf, Counter read) {
    }

    public abstract ResidualBlock nextBlock();

    // decodes every item whose bit is set in the presence mask w
    public void decodeEach(int w, int dataSize, byte[] buf, Counter read) {
        // The copy flag comes from flag 16 and is passed unchanged to every decodeItem call. Only
        // items below getCount are visited, so with count 3 and mask 0b1101 items 0 and 2 are
        // decoded and bit 3 is ignored.
        boolean copy = sameValue(dataSize, 16);
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if (sameValue(w, 1 << i)) {
                decodeItem(i, dataSize, copy, buf, read);
            }
        }
    }

    public Rectangle2 getClip() {
        return palette;
    }

    public void setPalette(Rectangle2 codec) {
        this.palette = codec;
    }

    public boolean hasClip() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
