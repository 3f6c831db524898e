package com.zentario.desktop.rdp.client.osversion;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.rdp.client.osversion.entry.OsVersionEntry;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;

public class OsVersionList extends OutboundPacket {
	LinkedList<OsVersionEntry> entries = null;
	
	public OsVersionList(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buffer) {
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		OsVersionEntry entry;
		LinkedList<OsVersionEntry> entries = getEntries();
		
		entry = null;
		// entry count followed by the entries themselves
		int size = readLongLow(data, cursor, true);
		if (size < 0 || size > data.length - cursor.get()) {
			throw new IllegalArgumentException("invalid entry count: " + size);
		}
		for (int i = 0; i < size; i++) {
			entry = new OsVersionEntry(getSession());
			entry.decode(data, cursor);
			entries.add(entry);
		}
	}

	public LinkedList<OsVersionEntry> getEntries() {
		if (entries == null)	entries = new LinkedList<>();
		return entries;
	}

	@Override
	public String toString() {
		return getEntries().toString();
	}
}
