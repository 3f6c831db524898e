/*
 * Decodes a drawing-order header whose flag word, given at construction, decides which parts are
 * present. decode may read an order type, then reads a presence mask sized by the session's cached
 * ResidualBlock, then may read bound updates into the session's current rectangle. It then lets
 * that cached block decode the masked items in place, and stores the block it names as next in
 * body with a copy of the rectangle.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.app.clipboard.model.Rectangle2;
import com.zentario.desktop.counter.api.Counter;

public class ModeBlock extends OutboundPacket {
    int flags;
    ResidualBlock body;

    public ModeBlock(RdpSession session, int flags) {
        super(session);
        this.flags = 0;
        this.body = null;
        setFlags(flags);
    }

    @Override
    public void encode(PacketBuffer buf) {
    }

    @Override
    public void decode(byte[] buf, Counter read) {
        RdpSession session = getSession();

        Rectangle2 current = session.getCurrentOrder();
        int dataSize = getFlags();

        if (sameValue(dataSize, 8)) {
            session.setOrderType(readByteValue(buf, read));
        }

        ResidualBlock original = session.getDrawingOrderCache();
        ResidualBlock body = original;
        int originalLength = body.getLength();
        // The mask width is getLength() bytes, minus one when flag 64 matches and minus two when
        // flag 128 matches. For example, a length of 3 with only flag 64 reads a two-byte mask.
        int length = readIntSized(buf, read, true, originalLength - ((sameValue(dataSize, 64) ? 1 : 0) + (sameValue(dataSize, 128) ? 2 : 0)));
        // Bound updates come only with flag 4 and without flag 32. Their own flag byte is read
        // here, ahead of the item data.
        if (sameValue(dataSize, 4) && !sameValue(dataSize, 32)) applyFlagDeltas(current, readByteValue(buf, read), buf, read);

        body.setPalette(current);
        body.decodeEach(length, dataSize, buf, read);
        ResidualBlock next = body.nextBlock();
        next.setPalette(current);

        next.setFlag(sameValue(dataSize, 4));
        next.setPalette(current.copy());
        setBody(next);
    }

    // low flag bits carry absolute values, high flag bits carry deltas to the current bounds
    public void applyFlagDeltas(Rectangle2 orderCodec, int dataSize, byte[] buf, Counter read) {
        // Each edge tests its absolute bit before its delta bit, so when both are set the signed
        // byte is added to the value just read. For example, a left of 100 with delta byte 0xFE
        // becomes 98.
        if (sameValue(dataSize, 1)) orderCodec.setLeft(readIntCursor(buf, read, true));
        if (sameValue(dataSize, 16)) orderCodec.setLeft(orderCodec.getLeft() + (byte) readUnsignedByte(buf, read));

        if (sameValue(dataSize, 2)) orderCodec.setTop(readIntCursor(buf, read, true));
        if (sameValue(dataSize, 32)) orderCodec.setTop(orderCodec.getTop() + (byte) readUnsignedByte(buf, read));

        if (sameValue(dataSize, 4)) orderCodec.setRight(readIntCursor(buf, read, true));
        if (sameValue(dataSize, 64)) orderCodec.setRight(orderCodec.getRight() + (byte) readUnsignedByte(buf, read));

        if (sameValue(dataSize, 8)) orderCodec.setBottom(readIntCursor(buf, read, true));
        if (sameValue(dataSize, 128)) orderCodec.setBottom(orderCodec.getBottom() + (byte) readUnsignedByte(buf, read));
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int value) {
        this.flags = value;
    }

    public ResidualBlock getBody() {
        return body;
    }

    public void setBody(ResidualBlock body) {
        this.body = body;
    }
}
