package com.zentario.desktop.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.bitmap.rle.BitmapData;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.RectCommand;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.ColorPointerUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.FastPathOrdersUpdate;
import com.zentario.desktop.util.ClientCallbacks;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drawing orders, a bitmap update and a pointer, built per MS-RDPEGDI / MS-RDPBCGR, decoded and
 * rendered through the session into the screen image, drawing commands and the client's pointer.
 */
class BitmapRendererTest {

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	@Test
	void ordersBitmapAndPointerDrawTheScreen() throws Exception {
		List<Command> sent = new ArrayList<>();
		BufferedImage[] pointer = new BufferedImage[1];
		int[] hotSpot = new int[3];
		RdpSession session = new RdpSession(new ClientCallbacks() {
			public void send(Command command) {
				sent.add(command);
			}

			public void onConnected() {
			}

			public void onClosed(boolean byServer, String message) {
			}

			public void setPointer(BufferedImage image, int x, int y, int cacheIndex) {
				pointer[0] = image;
				hotSpot[0] = x;
				hotSpot[1] = y;
				hotSpot[2] = cacheIndex;
			}

			public void sendStatus(int code, String message) {
			}

			public void deliverImage(BufferedImage image, Rectangle area) {
			}
		});
		session.setDesktopWidth(16);
		session.setDesktopHeight(16);
		session.setDesktopDepth(24);

		byte[] orders = bytes(6, 0,
				// OpaqueRect (standard, type change): left 2, top 3, 4 x 2, colour 40 80 40
				0x09, 10, 0x7F, 2, 0, 3, 0, 4, 0, 2, 0, 0x40, 0x80, 0x40,
				// LineTo: start (0,8), end (7,8), ROP2 13 (copy pen), pen colour 20 30 20
				0x09, 9, 0x5E, 0x02, 0, 0, 8, 0, 7, 0, 8, 0, 13, 0x20, 0x30, 0x20,
				// Cache Bitmap rev 1, raw: cache 0, 2 x 2 at 24 bpp, 16 bytes, index 5; rows bottom-up
				0x03, 18, 0, 0, 0, 0, 0, 0, 2, 2, 24, 16, 0, 5, 0,
				0x0C, 0x0B, 0x0A, 0x0F, 0x0E, 0x0D, 0, 0,
				0x03, 0x02, 0x01, 0x06, 0x05, 0x04, 0, 0,
				// MemBlt: cache 0 (colour table 0) index 5 to (10,10) 2 x 2, SRCCOPY from (0,0)
				0x09, 13, 0xFF, 0x01, 0, 0, 10, 0, 10, 0, 2, 0, 2, 0, 0xCC, 0, 0, 0, 0, 5, 0,
				// Cache Glyph rev 1: cache 7, one glyph, index 3 at (0,0), 8 x 2, rows FF and 81
				0x03, 17, 0, 0, 0, 3, 7, 1, 3, 0, 0, 0, 0, 0, 8, 0, 2, 0, 0xFF, 0x81, 0, 0,
				// GlyphIndex: cache 7, flAccel 3 (one byte), back colour (text) 60 50 60, fore colour 10 10 10, background
				// (0,12)-(15,13), opaque (0,12)-(12,14), origin (2,12), glyph 3
				0x09, 27, 0xFF, 0x3F, 0x38, 7, 3, 0, 0, 0x60, 0x50, 0x60, 0x10, 0x10, 0x10,
				0, 0, 12, 0, 15, 0, 13, 0, 0, 0, 12, 0, 12, 0, 14, 0, 2, 0, 12, 0, 1, 3);
		FastPathOrdersUpdate update = new FastPathOrdersUpdate(session);
		update.decode(orders, TlvCodec.newCursor());
		assertEquals(6, update.getOrders().size());
		session.handlePacket(update);

		BitmapRenderer renderer = session.getOrderSender();
		BufferedImage screen = renderer.getImage();
		int[][] expected = { { 2, 3, 0x408040 }, { 5, 4, 0x408040 }, { 6, 3, 0 }, { 0, 8, 0x203020 },
				{ 7, 8, 0x203020 }, { 8, 8, 0 }, { 10, 10, 0x010203 }, { 11, 10, 0x040506 },
				{ 10, 11, 0x0A0B0C }, { 11, 11, 0x0D0E0F }, { 2, 12, 0x605060 }, { 9, 12, 0x605060 },
				{ 2, 13, 0x605060 }, { 5, 13, 0x101010 }, { 11, 12, 0x101010 }, { 12, 12, 0 } };
		for (int[] p : expected) {
			assertEquals(p[2], screen.getRGB(p[0], p[1]) & 0xFFFFFF, "pixel " + p[0] + "," + p[1]);
		}
		assertTrue(sent.stream().anyMatch(c -> c instanceof RectCommand));
		assertTrue(sent.stream().anyMatch(c -> c instanceof BitmapCacheCommand));

		// bitmap update rectangle: (0,14)-(3,14), 4 x 1 at 24 bpp, RLE without header: one colour run of 4
		BitmapData bitmap = new BitmapData(session);
		bitmap.decode(bytes(0, 0, 14, 0, 3, 0, 14, 0, 4, 0, 1, 0, 24, 0, 0x01, 0x04, 4, 0, 0x64, 0x33, 0x22, 0x11),
				TlvCodec.newCursor());
		renderer.paintBitmapRect(bitmap, null);
		for (int x = 0; x < 4; x++) {
			assertEquals(0x112233, screen.getRGB(x, 14) & 0xFFFFFF, "bitmap pixel " + x);
		}
		assertEquals(0, screen.getRGB(4, 14) & 0xFFFFFF);

		// colour pointer, cache index 1, hot spot (1,0), 2 x 2 at 24 bpp: XOR rows (6 bytes) and AND
		// rows (2 bytes) bottom-up; top right is transparent, bottom right black
		ColorPointerUpdate update2 = new ColorPointerUpdate(session);
		update2.decode(bytes(1, 0, 1, 0, 0, 0, 2, 0, 2, 0, 4, 0, 12, 0,
				0x66, 0x55, 0x44, 0, 0, 0, 0x33, 0x22, 0x11, 0, 0, 0, 0, 0, 0x40, 0), TlvCodec.newCursor());
		session.handlePacket(update2);
		assertEquals(1, hotSpot[0]);
		assertEquals(0, hotSpot[1]);
		assertEquals(1, hotSpot[2]);
		assertEquals(0xFF112233, pointer[0].getRGB(0, 0));
		assertEquals(0, pointer[0].getRGB(1, 0) >>> 24);
		assertEquals(0xFF445566, pointer[0].getRGB(0, 1));
		assertEquals(0xFF000000, pointer[0].getRGB(1, 1));
	}

	/** A line starting left of the screen is drawn on its visible part. */
	@Test
	void lineFromLeftOfTheScreen() throws Exception {
		RdpSession session = new RdpSession((ClientCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClientCallbacks.class }, (proxy, method, args) -> null));
		session.setDesktopWidth(16);
		session.setDesktopHeight(16);
		session.setDesktopDepth(24);
		// LineTo: start (-4,5), end (3,5), ROP2 13 (copy pen), pen colour 20 30 20
		FastPathOrdersUpdate update = new FastPathOrdersUpdate(session);
		update.decode(bytes(1, 0, 0x09, 9, 0x5E, 0x02, 0xFC, 0xFF, 5, 0, 3, 0, 5, 0, 13, 0x20, 0x30, 0x20), TlvCodec.newCursor());
		session.handlePacket(update);
		BufferedImage screen = session.getOrderSender().getImage();
		assertEquals(0x203020, screen.getRGB(0, 5) & 0xFFFFFF);
		assertEquals(0x203020, screen.getRGB(3, 5) & 0xFFFFFF);
	}
}
