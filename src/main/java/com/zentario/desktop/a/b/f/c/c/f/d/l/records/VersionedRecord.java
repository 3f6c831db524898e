package com.zentario.desktop.a.b.f.c.c.f.d.l.records;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class VersionedRecord extends RecordBase {

	int first = 0;
	int second = 0;
	int third = 0;

	public VersionedRecord(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void writeDetail(PacketBuffer out) throws IOException {
		out.write(intToBytesQuad(this.getFirst(), true));
		out.write(intToBytesQuad(this.getSecond(), true));
		out.write(intToBytesQuad(this.getThird(), true));
	}
	
	@Override
	public void decode(byte[] frame, Counter cursor) throws IOException {
		
		super.decode(frame, cursor);
		int version = this.getPdu().getServerId();
		this.setFirst(readLongLow(frame, cursor, true));
		if (version > 0x08) {
			this.setSecond(readLongLow(frame, cursor, true));
		}
		if (version > 0x0c) {
			this.setThird(readLongLow(frame, cursor, true));
		}
		this.getContext().setServerRdpVersion(this.getFirst());
	}

	@Override
	public int getRecordType() {
		return 0x0C01;
	}

	public int getFirst() {
		return first;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public int getThird() {
		return third;
	}

	public void setThird(int third) {
		this.third = third;
	}

}
