/*
 * Decodes the same fields as the bitmap block, but reads every header value through readIntCursor
 * or readSignedIntCursor instead of variable-length encodings. It then reads the padded pixel
 * bytes and wraps them in a CachedFont returned by getOptions. The getters are shifted, so
 * getWidth returns format, which decode never sets, and getHeight returns the value set by
 * setWidth.
 */
package com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.picture;

import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.contracts.StreamHeader;
import com.zentario.desktop.counter.api.Counter;

public class PictureBlock extends OutboundPacket implements StreamHeader {
	
	int format, width, height, stride, depth, planes;
	
	byte[] pixels = EMPTY_BYTES;
	
	CachedFont image;
	
	public PictureBlock(RdpSession context) {
		super(context);
	}
	
	@Override
	public void encode(PacketBuffer b) {
		
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		// The reads share the cursor c, so this order fixes the layout: width, height, stride,
		// depth, planes, then the pixels.
		setWidth(readIntCursor(b, c, true));
		setHeight(readSignedIntCursor(b, c, true));
		setStride(readSignedIntCursor(b, c, true));
		setDepth(readIntCursor(b, c, true));
		setPlanes(readIntCursor(b, c, true));
		// row data padded to a multiple of 4 bytes
		long size = ((long) getLength() * ((getCount() + 7) / 8) + 3) & ~3L;
		// With planes 5 and depth 1 the size is (5 * 1 + 3) & ~3 = 8, and depth 0 gives 0 whatever
		// planes is. A negative product makes the size negative, and this check then throws.
		if (size < 0 || size > b.length) {
			throw new IndexOutOfBoundsException("pixel data length " + size + " exceeds packet length " + b.length);
		}
		setPixels(readBytes(b, c, (int) size));
		image = new CachedFont(getWidth(), getHeight(), getVersion(), getFlags(), getCount(), getLength(), getHeaderBytes());
	}
	
	@Override
	public int getWidth() {
		return getFormat();
	}
	
	@Override
	public int getHeight() {
		return getWidth3();
	}
	
	public int getWidth3() {
		return width;
	}
	
	public void setWidth(int _width) {
		this.width = _width;
	}
	
	@Override
	public int getVersion() {
		return height;
	}
	
	public void setHeight(int _height) {
		this.height = _height;
	}
	
	@Override
	public int getFlags() {
		return stride;
	}
	
	public void setStride(int _stride) {
		this.stride = _stride;
	}
	
	@Override
	public int getCount() {
		return depth;
	}
	
	public void setDepth(int _depth) {
		this.depth = _depth;
	}
	
	@Override
	public int getLength() {
		return planes;
	}
	
	public void setPlanes(int _planes) {
		this.planes = _planes;
	}
	
	@Override
	public byte[] getHeaderBytes() {
		return pixels;
	}
	
	public void setPixels(byte[] value) {
		this.pixels = value;
	}
	
	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}
	
	@Override
	public CachedFont getOptions() {
		return image;
	}
	
}
