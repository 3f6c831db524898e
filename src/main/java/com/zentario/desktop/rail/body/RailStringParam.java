/*
 * Nested RAIL body holding flags and one string. Encode writes the flags, a total size, a two-byte
 * string length, then the UTF-16LE bytes.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class RailStringParam extends RailBody {
	private int flags;
	private String value;

	public RailStringParam(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesQuad(getFlags(), true));
		// Null and empty strings are treated alike: the total size is 2, covering only the zero
		// length field.
		if ((this.value == null) || (this.value.length() == 0)) {
			out.write(intToBytesQuad(2, true));
			out.write(intToBytesPair(0, true));

		} else {
			// value is written as UTF-16LE, preceded by its byte length
			byte[] valBuff = this.value.getBytes("UTF-16LE");
			// The total adds 2 for the length field, so "ab", which encodes to four bytes, gives 6
			// and then 4.
			out.write(intToBytesQuad(valBuff.length + 2, true));

			out.write(intToBytesPair(valBuff.length, true));
			out.write(valBuff);
		}
	}

	@Override
	public void decode(byte[] content, Counter cursor) {
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int id) {
		this.flags = id;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value1) {
		this.value = value1;
	}
}
