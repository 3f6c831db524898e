package com.zentario.desktop.core.xrdp.session.protocol.tile;

import com.zentario.desktop.xrdp.session.packet.AbstractImagePacket;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;

/**
 * Tile for module versions below 4: raw pixels, row by row, 4 bytes each (B, G, R, A).
 */
public class BasicTilePacket extends AbstractImagePacket {

    public BasicTilePacket(int x, int y, int width, int height, BufferedImage image) {
        super(x, y, width, height, image);
    }

    @Override
    protected void writePayload(ByteBuf buf) {
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                buf.writeIntLE(image.getRGB(w, h));
            }
        }
    }

    @Override
    public int getSubtype() {
        return 0;
    }
}
