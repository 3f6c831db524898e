/*
 * Decodes a header of one byte, two signed and two unsigned variable-length integers, then a run
 * of pixel bytes whose length comes from the last two values. It wraps everything in a CachedFont
 * that getOptions returns, which is null until decode has run. The overridden getters are shifted
 * by one field, so getWidth returns format and getHeight returns the value set by setWidth.
 */
package com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.bitmap;

import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.contracts.StreamHeader;
import com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field.SignedVarIntField;
import com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field.VarIntField;
import com.zentario.desktop.counter.api.Counter;

public class BitmapBlock extends OutboundPacket implements StreamHeader {
	
	/**
	 * decode fills every field here except format, which stays 0 unless setFormat is called.
	 */
	int format, width, height, stride, depth, planes;
	
	byte[] pixels = EMPTY_BYTES;
	
	CachedFont image;
	
	public BitmapBlock(RdpSession context) {
		super(context);
	}
	
	@Override
	public void encode(PacketBuffer b) {
		
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		setWidth(readByteValue(b, c));
		setHeight(SignedVarIntField.readSignedInt(this, b, c));
		setStride(SignedVarIntField.readSignedInt(this, b, c));
		setDepth(VarIntField.readVarInt(this, b, c));
		setPlanes(VarIntField.readVarInt(this, b, c));
		// row data padded to a multiple of 4 bytes
		long size = ((long) getLength() * ((getCount() + 7) / 8) + 3) & ~3L;
		// With planes 10 and depth 24 the size is (10 * 3 + 3) & ~3 = 32. The long arithmetic
		// keeps the product from wrapping before it is compared with the length of the whole
		// array.
		if (size < 0 || size > b.length) {
			throw new IndexOutOfBoundsException("pixel data length " + size + " exceeds packet length " + b.length);
		}
		setPixels(readBytes(b, c, (int) size));
		// Built after setPixels so that it receives the bytes just read. Its arguments arrive in
		// the order format, width, height, stride, depth, planes, pixels.
		image = new CachedFont(getWidth(), getHeight(), getVersion(), getFlags(), getCount(), getLength(), getHeaderBytes());
	}
	
	@Override
	public int getWidth() {
		return getFormat();
	}
	
	@Override
	public int getHeight() {
		return getWidth4();
	}
	
	public int getWidth4() {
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
	
	@Override
	public CachedFont getOptions() {
		return image;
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
	
}
