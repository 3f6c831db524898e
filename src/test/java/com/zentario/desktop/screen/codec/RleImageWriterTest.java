package com.zentario.desktop.screen.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.zentario.desktop.bitmap.rle.RleDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * An image written as an RLE bitmap and read back by the session's RLE decoder.
 */
class RleImageWriterTest {

	@Test
	void highColourPixelsReadBackAsWritten() {
		// colours that 15 and 16 bpp both hold exactly
		int[] colours = { 0xF80000, 0xF80000, 0x00F800, 0x0000F8, 0x808080, 0x808080, 0x808080, 0x0000F8 };
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 4, 2, colours, 0, 4);
		for (int bpp : new int[] { 15, 16 }) {
			ByteBuf buf = Unpooled.buffer();
			RleImageWriter.writeRleImage(buf, 0, 0, 3, 1, 4, 2, bpp, image);
			// 8 header fields and the length come before the RLE data
			buf.skipBytes(18);
			byte[] data = new byte[buf.readableBytes()];
			buf.readBytes(data);
			assertArrayEquals(colours, new RleDecoder().decodePixels(data, 4, 2, bpp), "bpp " + bpp);
		}
	}
}
