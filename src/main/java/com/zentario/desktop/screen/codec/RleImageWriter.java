package com.zentario.desktop.screen.codec;

import com.zentario.desktop.codec.ColorDepthValidator;
import com.zentario.desktop.protocol.contracts.Encoder;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;

public class RleImageWriter implements Encoder {

  static public void writeHeader(ByteBuf buf, int left, int top, int right, int bottom, int bpp,
      int color) {
    buf.writeByte(0x09); // code count.
    buf.writeByte(0x0A); // code number.

    // now write code bytes.
    buf.writeByte(0x7F); // mask.
    buf.writeShortLE(left);
    buf.writeShortLE(top);
    buf.writeShortLE(right);
    buf.writeShortLE(bottom);

    // The header colour's byte order depends on bpp; at 24 bpp and above it is the reverse of the
    // order used by toPixelBytes.
    if (bpp >= 24) {
      buf.writeByte(color >> 16 & 0xFF);
      buf.writeByte(color >> 8 & 0xFF);
      buf.writeByte(color >> 0 & 0xFF);
    } else {
      buf.writeByte(color >> 0 & 0xFF);
      buf.writeByte(color >> 8 & 0xFF);
      buf.writeByte(0);
    }
  }

  static public void writeMarker(ByteBuf buf, int v) {
    buf.writeByte(0x36);
    buf.writeIntLE(v);
  }

  static private int maxRunLength = 0x1F;

  public static void writeRleImage(ByteBuf buf, int destLeft, int destTop, int destRight,
      int destBottom, int width, int height, int bpp, BufferedImage image) {

    ColorDepthValidator.validate(bpp);

    // Rows are padded to a multiple of 4 pixels, e.g. width 10 gives scanline 12. The padding
    // slots in rawRgb stay 0 and are encoded like any other pixel.
    int scanline = (width + 3) / 4 * 4;
    int rleCompressed = 0x0401;
    buf.writeShortLE(destLeft);
    buf.writeShortLE(destTop);
    buf.writeShortLE(destRight);
    buf.writeShortLE(destBottom);
    buf.writeShortLE(scanline);
    buf.writeShortLE(height);
    buf.writeShortLE(bpp);
    buf.writeShortLE(rleCompressed);

    int lenPos =  buf.writerIndex();

    // Placeholder for the body length; it is patched once the body has been written.
    buf.writeShortLE(0);// length not counting header and length.

    int[] rawRgb = new int[height * scanline];
    for (int y = 0; y < height; y++) {
      // Rows are stored bottom-up, so buffer row 0 holds the last image row. Each row starts at y
      // * scanline.
      image.getRGB(0, height - y - 1, width, 1, rawRgb, y * scanline, scanline);
    }

    int i;
    int length;
    int repeat;
    int runLength;
    for (i = 0; i < rawRgb.length; i++) {
      repeat = 1;
      length = 1;
      runLength = i;
      // Runs stop at maxRunLength (0x1F = 31), so the count always fits the low 5 bits of the code
      // byte.
      for (; i < rawRgb.length - 1 && rawRgb[i] == rawRgb[i + 1] && repeat < maxRunLength;) {
        repeat++;
        i++;
      }
      if (repeat == 1) {
        for (; i < rawRgb.length - 1 && rawRgb[i] != rawRgb[i + 1] && length < maxRunLength;) {
          length++;
          i++;
        }
        // keep the last one for copying if possible.
        if (length > 1 && i < rawRgb.length - 1 && rawRgb[i] == rawRgb[i + 1]) {
          // Give back the last pixel so that it starts the next repeat run.
          length--;
          i--;
        }
      }

      if (repeat > 1) {
        // write repeat code&repeat length, and color.
        buf.writeByte(0x60 | repeat);
        buf.writeBytes(toPixelBytes(bpp, rawRgb[runLength]));
      } else {
        // howmany pixel to write for color pixel.
        buf.writeByte(0x80 | length);
        // Writes pixels runLength through i inclusive, which is exactly length pixels.
        for (int j = runLength; j <= i; j++) {
          buf.writeBytes(toPixelBytes(bpp, rawRgb[j]));
        }
      }
    }

    // set length in header.
    int pos = buf.writerIndex();
    buf.writerIndex(lenPos);
    // The stored length excludes the 2-byte length field itself.
    buf.writeShortLE((short) (pos - lenPos - 2));
    buf.writerIndex(pos);
  }

  private static byte[] toPixelBytes(int bpp, int v) {
    byte[] bytes;
    // At 15/16 bpp a pixel takes 2 bytes, at any other depth 3 bytes, lowest byte first.
    if (bpp == 15 || bpp == 16) {
      // v is the ARGB value from getRGB; the pixel keeps the top 5 bits of each colour (6 of
      // green at 16 bpp).
      v = bpp == 15 ? (v >> 9 & 0x7C00 | v >> 6 & 0x3E0 | v >> 3 & 0x1F)
          : (v >> 8 & 0xF800 | v >> 5 & 0x7E0 | v >> 3 & 0x1F);
      bytes = new byte[2];
      bytes[0] = (byte) (v >> 0 & 0xFF);
      bytes[1] = (byte) (v >> 8 & 0xFF);
    } else {
      bytes = new byte[3];
      bytes[0] = (byte) (v >> 0 & 0xFF);
      bytes[1] = (byte) (v >> 8 & 0xFF);
      bytes[2] = (byte) (v >> 16 & 0xFF);
    }

    return bytes;
  }

}
