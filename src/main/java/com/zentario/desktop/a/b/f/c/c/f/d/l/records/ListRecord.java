package com.zentario.desktop.a.b.f.c.c.f.d.l.records;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.remote.rdp.client.codec.channel.BaseHandler;
import com.zentario.desktop.rdp.channel.io.IoChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class ListRecord extends RecordBase {

	int identifier = 0;
	int size = 0;

	public ListRecord(RdpSession ctx) {
		super(ctx);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void writeDetail(PacketBuffer out) throws IOException {

		LinkedList channels = this.getContext().getChannelList();
		this.identifier = this.getContext().getIoChannel().getSequence();

		this.size = channels.size();
		out.write(intToBytesPair(this.getIdentifier(), true));
		out.write(intToBytesPair(this.getSize(), true));

		BaseHandler h;
		for (int i = 0; i < this.size; i++) {
			h = (BaseHandler) channels.get(i);
			out.write(intToBytesPair(h.getSequence(), true));
		}

		/* number of channels must be even */
		if ((this.size % 2) != 0) {
			out.write(intToBytesPair(0, true));
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void decode(byte[] frame, Counter cursor) throws IOException {

		super.decode(frame, cursor);

		HashMap channels = this.getContext().getChannels();
		LinkedList syncChannels = this.getContext().getChannelList();

		this.setIdentifier(readIntCursor(frame, cursor, true));
		this.setSize(readIntCursor(frame, cursor, true));
		if (this.getSize() < 0 || this.getSize() > syncChannels.size()) {
			throw new IOException("Channel count " + this.getSize() + " exceeds the " + syncChannels.size() + " requested channels");
		}

		BaseHandler h = new IoChannel(this.getContext());
		h.setSequence(this.getIdentifier());
		channels.put(h.getSequence(), h);

		BaseHandler h2;
		for (int i = 0; i < this.getSize(); i++) {
			h2 = (BaseHandler) syncChannels.get(i);
			h2.setSequence(readIntCursor(frame, cursor, true));
			channels.put(h2.getSequence(), h2);
		}

	}

	@Override
	public int getRecordType() {
		return 0x0C03;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
