package com.zentario.desktop.a.b.f.c.c.f.d.l.records;

import com.zentario.desktop.core.remote.rdp.codec.message.connect.blocks.records.nested.InnerRecord;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class NestedRecord extends RecordBase {
	
	int kind = 0;
	int size = 0;
	int offset = 0;
	int extent = 0;
	byte[] payload = EMPTY_BYTES;
	InnerRecord innerRecord = null;

	public NestedRecord(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public int getRecordType() {
		return 0x0C02;
	}

	@Override
	public void writeDetail(PacketBuffer out) throws IOException {

		out.write(intToBytesQuad(this.getKind(), true));
		out.write(intToBytesQuad(this.getSize(), true));

		if ((this.getKind() != 0x00) && (this.getSize() != 0x00)) {
			out.write(intToBytesQuad(this.getOffset(), true));
			out.write(intToBytesQuad(this.getExtent(), true));
			byte[] localPayload = this.getPayload();
			out.write(localPayload);
			InnerRecord localRecord = this.getInnerRecord();
			localRecord.encode(out);
		}

	}

	@Override
	public void decode(byte[] frame, Counter cursor) throws IOException {

		super.decode(frame, cursor);
		this.setKind(readLongLow(frame, cursor, true));
		this.setSize(readLongLow(frame, cursor, true));
		if ((this.getKind() != 0x00) && (this.getSize() != 0x00)) {
			this.setOffset(readLongLow(frame, cursor, true));
			this.setExtent(readLongLow(frame, cursor, true));
			this.setPayload(readBytes(frame, cursor, this.getOffset()));

			InnerRecord nested = this.getInnerRecord();
			byte[] innerFrame = readBytes(frame, cursor, this.getExtent());
			Counter innerCursor = this.newCursor();
			nested.decode(innerFrame, innerCursor);
		}

	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getExtent() {
		return extent;
	}

	public void setExtent(int extent) {
		this.extent = extent;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public InnerRecord getInnerRecord() {
		if (this.innerRecord == null) {
			this.innerRecord = new InnerRecord(this.getContext());
		}
		return innerRecord;
	}

}
