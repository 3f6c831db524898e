package com.zentario.desktop.core.xrdp.session.protocol.tile;

import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.xrdp.session.packet.AbstractImagePacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Tile for module versions 4 and up: the tile as JPEG.
 */
public class ExtendedTilePacket extends AbstractImagePacket {

    public ExtendedTilePacket(int x, int y, int width, int height, BufferedImage image) {
        super(x, y, width, height, image);
    }

    @Override
    protected void writePayload(ByteBuf buf) throws IOException {
        ImageCodec.writeImage(image, "jpeg", 0.9f, new ByteBufOutputStream(buf));
    }

    @Override
    public int getSubtype() {
        return 1;
    }
}
