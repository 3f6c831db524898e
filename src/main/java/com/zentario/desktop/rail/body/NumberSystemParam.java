/*
 * Numeric system parameter whose width is fixed at construction; encode and decode pick the write
 * or read call from that width and keep the value as an int.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class NumberSystemParam extends RailBody 
{
	// width of the value in bytes: 1, 2 or 4
	private int paramType = 0;
	private int body;

	public NumberSystemParam(RdpSession ctx, int type) {
		super(ctx);
		paramType = type;
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {

		// A width other than 1, 2 or 4 writes no value bytes, leaving the enclosing PDU with only
		// its parameter id.
		if (this.paramType == 1)
			out.write(intToByteArray(getBody().intValue()));

		else if (this.paramType == 4)
			out.write(intToBytesQuad(getBody().intValue(), true));
		else if (this.paramType == 2)
			out.write(intToBytesPair(getBody().intValue(), true));
	}

	@Override
	public void decode(byte[] content, Counter cursor) {
		// An unknown width likewise reads nothing, leaving body at 0 and the cursor unmoved.
		if (this.paramType == 1)
			setBody(readByteValue(content, cursor));

		else if (this.paramType == 4)
			setBody(readLongLow(content, cursor, true));
		else if (this.paramType == 2)
			setBody(readIntCursor(content, cursor, true));
	}

	public Integer getBody() { return body; }

	public void setBody(int body) { this.body = body; }

	@Override
	public String toString() {
		return "NumberSystemParamBody{" +
				"body=" + body +
				'}';
	}
}
