/*
 * RAIL PDU of type 3 pairing a parameter id with an optional nested body. writeBody emits the id
 * and then the body; decode reads the id and picks the body type from it.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.rail.RailPdu;

public class SystemParamUpdate extends RailPdu {
	private int paramId;
	private RailBody body;

	public SystemParamUpdate(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public void writeBody(PacketBuffer out) throws Exception {
		// Without a body nothing is written, not even the id, so the PDU is just its four-byte
		// header.
		if (this.body != null) {
			out.write(intToBytesQuad(getParamId(), true));
			body.encode(out);
		}
	}

	@Override
	public void decode(byte[] content, Counter cursor) throws Exception
	{
		setParamId(readLongLow(content, cursor, true));
		switch (paramId)
		{
			// Only these two ids get a numeric body of width 1; any other id keeps whatever body
			// is already set.
			case 0x00000011:
			case 0x00000077:
				body = new NumberSystemParam(getContext(), 1);
				break;
			default:
				break;
		}

		if (body != null)
			body.decode(content, cursor);
	}

	public int getParamId() {
		return this.paramId;
	}

	public void setParamId(int paramId) {
		this.paramId = paramId;
	}

	public RailBody getBody() {
		return this.body;
	}

	public void setBody(RailBody body1) {
		this.body = body1;
	}

	@Override
	public void log() {
		System.out.println("system param update=0x" + Integer.toHexString(paramId) + ",body=" + (body != null ? body.toString() : "null"));
	}
}
