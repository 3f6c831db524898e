package com.zentario.desktop.core.xrdp.session.protocol.tile;

import com.zentario.desktop.xrdp.session.packet.AbstractImagePacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Small tile (under 32x32) for module versions 5 and up: the tile as PNG.
 */
public class CompactTilePacket extends AbstractImagePacket {

    public CompactTilePacket(int x, int y, int width, int height, BufferedImage image) {
        super(x, y, width, height, image);
    }

    @Override
    protected void writePayload(ByteBuf buf) throws IOException {
        ImageIO.write(image, "png", new ByteBufOutputStream(buf));
    }

    @Override
    public int getSubtype() {
        return 2;
    }
}
