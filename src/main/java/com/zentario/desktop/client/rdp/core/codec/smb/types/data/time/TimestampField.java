package com.zentario.desktop.client.rdp.core.codec.smb.types.data.time;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.util.Date;

/**
 * A FILETIME: 64-bit little-endian count of 100-nanosecond intervals since 1601-01-01 (UTC).
 */
public class TimestampField extends OutboundPacket {

	/** 100-ns intervals between 1601-01-01 and 1970-01-01. */
	static final long EPOCH_DIFF = 116444736000000000L;

	long value = 0;

	public TimestampField(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(longToBytesAlt(value, true));
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		value = readLongHigh(data, cursor, true);
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return new Date((value - EPOCH_DIFF) / 10000).toString();
	}
}
