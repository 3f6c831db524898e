package com.zentario.desktop.codec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import com.zentario.desktop.bitmap.rle.RleDecoder;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.BitmapFragment;
import com.zentario.desktop.protocol.contracts.Bounds;
import com.zentario.desktop.protocol.contracts.ChannelProcessor;
import com.zentario.desktop.protocol.contracts.IndexedLookup;
import com.zentario.desktop.protocol.contracts.RopFunction;

/**
 * Static helpers of the codecs.
 */
public final class ColorDepthValidator {

	private ColorDepthValidator() {
	}

	public static String toBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static void writeFile(File f, byte[] bytes) throws IOException {
		Files.write(f.toPath(), bytes);
	}

	/**
	 * Accepts the certificate a host presents only when it is a well-formed X.509 certificate that
	 * is valid now.
	 */
	public static void validate(String host, byte[] certificate) throws IOException {
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate));
			cert.checkValidity();
		} catch (GeneralSecurityException e) {
			throw new IOException("Certificate of " + host + " is not valid: " + e.getMessage(), e);
		}
	}

	/**
	 * The names of the flags set in value, lowest bit first, joined by "|".
	 */
	public static String describeFlags(Map<Integer, String> names, int value) {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<Integer, String> e : new TreeMap<>(names).entrySet()) {
			if (e.getKey() != 0 && (value & e.getKey()) == e.getKey()) {
				s.append(s.length() > 0 ? "|" : "").append(e.getValue());
			}
		}
		return s.toString();
	}

	/**
	 * Throws for a colour depth that RDP bitmaps do not use.
	 */
	public static void validate(int bpp) {
		if (bpp != 8 && bpp != 15 && bpp != 16 && bpp != 24 && bpp != 32) {
			throw new IllegalArgumentException("Bad colour depth(" + bpp + ")");
		}
	}

	public static int bytesPerPixel(int bpp) {
		return (bpp + 7) / 8;
	}

	/**
	 * Turns a pixel or colour value of the given depth into 0xRRGGBB; 8-bit values stay palette
	 * indices.
	 */
	public static IndexedLookup createLookup(int bpp) {
		switch (bpp) {
		case 8:
			return v -> v & 0xFF;
		case 15:
			return v -> (v & 0x7C00) << 9 | (v & 0x3E0) << 6 | (v & 0x1F) << 3;
		case 16:
			return v -> (v & 0xF800) << 8 | (v & 0x7E0) << 5 | (v & 0x1F) << 3;
		default:
			return v -> v & 0xFFFFFF;
		}
	}

	/**
	 * ROP2 codes 1 (black) to 16 (white): bit (pen << 1 | destination) of code - 1 gives each
	 * result bit.
	 */
	public static ChannelProcessor resolveProcessor(int rop2) {
		int table = (rop2 - 1) & 0xF;
		return (d, p) -> {
			int r = 0;
			for (int i = 0; i < 4; i++) {
				if ((table & 1 << i) != 0) {
					r |= ((i & 2) != 0 ? p : ~p) & ((i & 1) != 0 ? d : ~d);
				}
			}
			return r & 0xFFFFFF;
		};
	}

	/**
	 * ROP3 codes: bit (pattern << 2 | source << 1 | destination) of the code gives each result bit.
	 */
	public static RopFunction resolveRop(int rop3) {
		int table = rop3 & 0xFF;
		return (s, d, p) -> {
			int r = 0;
			for (int i = 0; i < 8; i++) {
				if ((table & 1 << i) != 0) {
					r |= ((i & 4) != 0 ? p : ~p) & ((i & 2) != 0 ? s : ~s) & ((i & 1) != 0 ? d : ~d);
				}
			}
			return r;
		};
	}

	/**
	 * A w x h brush from 1-bit rows (the top bit is the left pixel): set bits take the colour held
	 * little-endian in colour, clear bits are 0.
	 */
	public static int[] generateBrush(TlvCodec codec, int style, int w, int h, byte[] bits, byte[] colour, int bpp,
			int version) {
		int fg = createLookup(bpp).getFirst(codec.readIntSized(colour, 0, true, Math.min(colour.length, 4)));
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if ((bits[y % bits.length] & 0x80 >> (x % 8)) != 0) {
					pixels[y * w + x] = fg;
				}
			}
		}
		return pixels;
	}

	/**
	 * Reads the compression header (unless the flags say it is left out) and the bitmap data of a
	 * bitmap update.
	 */
	public static void decodeFields(BitmapFragment fragment, byte[] data, Counter cursor, TlvCodec codec) {
		if (!fragment.isFinished() && !fragment.isReady()) {
			// cbCompFirstRowSize, cbCompMainBodySize (the data length), cbScanWidth, cbUncompressedSize
			codec.readIntCursor(data, cursor, true);
			fragment.setStatus(codec.readIntCursor(data, cursor, true) & 0xFFFF);
			cursor.add(4);
		}
		fragment.setData(codec.readBytes(data, cursor, fragment.getSize()));
	}

	/**
	 * Decodes a bitmap (RLE or raw rows from the bottom up, padded to 4 bytes) into rows from the
	 * top, each pixel little-endian in the bytes of its depth.
	 */
	public static byte[] convertToBitmap(byte[] data, int w, int h, int bpp, boolean compressed) {
		int[] pixels = compressed ? new RleDecoder().decodePixels(data, w, h, bpp) : rawToPixels(data, w, h, bpp);
		int depth = bytesPerPixel(bpp);
		byte[] out = new byte[pixels.length * depth];
		for (int i = 0, o = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int v = bpp == 15 ? (p >> 9 & 0x7C00 | p >> 6 & 0x3E0 | p >> 3 & 0x1F)
					: bpp == 16 ? (p >> 8 & 0xF800 | p >> 5 & 0x7E0 | p >> 3 & 0x1F) : p;
			for (int b = 0; b < depth; b++) {
				out[o++] = (byte) (v >> 8 * b);
			}
		}
		return out;
	}

	/**
	 * The colours of a bitmap that convertToBitmap gave.
	 */
	public static int[] toPixels(byte[] data, int w, int h, int bpp) {
		int depth = bytesPerPixel(bpp);
		IndexedLookup lookup = createLookup(bpp);
		int[] pixels = new int[w * h];
		for (int i = 0, o = 0; i < pixels.length && o + depth <= data.length; i++) {
			int v = 0;
			for (int b = 0; b < depth; b++) {
				v |= (data[o++] & 0xFF) << 8 * b;
			}
			pixels[i] = lookup.getFirst(v);
		}
		return pixels;
	}

	static int[] rawToPixels(byte[] data, int w, int h, int bpp) {
		int depth = bytesPerPixel(bpp);
		int stride = (w * depth + 3) & ~3;
		IndexedLookup lookup = createLookup(bpp);
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int row = (h - 1 - y) * stride;
			for (int x = 0; x < w; x++) {
				int p = row + x * depth;
				int v = 0;
				for (int b = 0; b < depth && p + b < data.length; b++) {
					v |= (data[p + b] & 0xFF) << 8 * b;
				}
				pixels[y * w + x] = lookup.getFirst(v);
			}
		}
		return pixels;
	}

	/**
	 * A pointer shape as ARGB rows from the top. The XOR mask has rows of xorBpp bits and the AND
	 * mask rows of 1 bit, both from the bottom up and padded to 2 bytes. A set AND bit over a black
	 * XOR pixel is transparent; over another colour (screen inversion) it is drawn black.
	 */
	public static int[] validate(Bounds header, int kind, int w, int h, byte[] andMask, byte[] xorMask, int xorBpp,
			int version) {
		int[] pixels = new int[w * h];
		int xorStride = ((w * xorBpp + 15) / 16) * 2;
		int andStride = ((w + 15) / 16) * 2;
		boolean hasAnd = andMask != null && andMask.length >= andStride * h;
		int depth = bytesPerPixel(xorBpp);
		IndexedLookup lookup = createLookup(xorBpp);
		for (int y = 0; y < h; y++) {
			int xorRow = (h - 1 - y) * xorStride;
			int andRow = (h - 1 - y) * andStride;
			for (int x = 0; x < w; x++) {
				int v = 0;
				if (xorBpp == 1) {
					int i = xorRow + x / 8;
					v = i < xorMask.length && (xorMask[i] & 0x80 >> (x % 8)) != 0 ? 0xFFFFFF : 0;
				} else {
					for (int b = 0; b < depth && xorRow + x * depth + b < xorMask.length; b++) {
						v |= (xorMask[xorRow + x * depth + b] & 0xFF) << 8 * b;
					}
				}
				int rgb = xorBpp == 1 ? v : lookup.getFirst(v);
				boolean and = hasAnd && (andMask[andRow + x / 8] & 0x80 >> (x % 8)) != 0;
				if (xorBpp == 32 && !hasAnd) {
					pixels[y * w + x] = v;
				} else if (!and) {
					pixels[y * w + x] = 0xFF000000 | rgb;
				} else if (rgb != 0) {
					pixels[y * w + x] = 0xFF000000;
				}
			}
		}
		return pixels;
	}
}
