package com.zentario.desktop.a.b.f.c.c.f.d.k.a.status;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.license.msg.LicenseMessage;

import java.io.IOException;

public class LicenseErrorBlock extends LicenseMessage {

	int code = 0;
	int state = 0;
	TypedDataBlock message = null;

	public LicenseErrorBlock(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public int getMessageType() {
		return 0x00FF;
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesQuad(this.getCode(), true));
		out.write(intToBytesQuad(this.getState(), true));
		this.getMessage().encode(out);
	}

	@Override
	public void decode(byte[] frame, Counter cursor) {
		this.setCode(readLongLow(frame, cursor, true));
		this.setState(readLongLow(frame, cursor, true));
		this.getMessage().decode(frame, cursor);
		StringBuilder sb = new StringBuilder();
		sb.append("License error: ");
		String ecode = formatWithHex("Code", this.getCode(), CODE_TABLE);
		sb.append(ecode);
		sb.append(", ");
		String transit = formatWithHex("State Transition", this.getState(), STATE_TABLE);
		sb.append(transit);
		String description = sb.toString();
		this.getContext().addString(this, description);
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public TypedDataBlock getMessage() {
		if (this.message == null) {
			this.message = new TypedDataBlock(this.getContext());
		}
		return this.message;
	}

	@Override
	public String toString() {
		return "Error Code=" + this.getCode() + " ,State Transition=" + this.getState() + ", Message=" + "\r\n" + this.getMessage();
	}

}
