package com.zentario.desktop.bitmap.rle;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;

/**
 * Decodes a list of bitmap rectangles. Reads the version
 * and then decodes each {@link BitmapData} entry.
 */
public class BitmapDataList extends OutboundPacket {

	/** Version of the bitmap list */
	int version = 1;

	/** Decoded list of bitmap rectangles */
	LinkedList<BitmapData> entries = null;

	/**
	 * Create a BitmapDataList for the given session context.
	 * 
	 * @param context
	 *            the session owning this packet
	 */
	public BitmapDataList(RdpSession context) {
		super(context);
	}

	/**
	 * Bitmap data lists are not encoded.
	 * 
	 * @param buffer
	 *            the output buffer (ignored)
	 */
	@Override
	public void encode(PacketBuffer buffer) {
	}

	/**
	 * Decode the BitmapDataList packet, reading all
	 * bitmap rectangles from the byte array
	 * 
	 * @param data
	 *            the raw packet bytes
	 * @param cursor
	 *            the current read position
	 */
	@Override
	public void decode(byte[] data, Counter cursor) {
		BitmapData bitmapData = null;
		LinkedList<BitmapData> bitmapDataList = getEntries();
		setVersion(readIntCursor(data, cursor, true));
		int listLength = readIntCursor(data, cursor, true);
		for (int i = 0; i < listLength; i++) {
			bitmapData = new BitmapData(getContext());
			bitmapData.decode(data, cursor);
			bitmapDataList.add(bitmapData);
		}
	}

	/**
	 * Return the version of the bitmap list
	 * 
	 * @return the version number
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Set the version of the bitmap list
	 * 
	 * @param version
	 *            the version number to store internally
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Return the list of bitmap rectangles, creating one
	 * if needed
	 * 
	 * @return the linked list of BitmapData entries
	 */
	public LinkedList<BitmapData> getEntries() {
		if (entries == null) {
			entries = new LinkedList<BitmapData>();
		}
		return entries;
	}
}
