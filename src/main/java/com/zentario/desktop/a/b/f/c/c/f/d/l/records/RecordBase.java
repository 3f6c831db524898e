package com.zentario.desktop.a.b.f.c.c.f.d.l.records;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

public abstract class RecordBase extends GenericPdu {

	public RecordBase(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void writeDetail(PacketBuffer out) throws IOException {
	}

	public abstract int getRecordType();

	@Override
	public int getPduType() {
		return getRecordType();
	}

}
