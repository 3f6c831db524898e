package com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Share data header (MS-RDPBCGR 2.2.8.1.1.1.2): share id, pad, stream id, uncompressed length,
 * pduType2, compression type and compressed length.
 */
public class PduDetails extends OutboundPacket {
	int shareId = 0;
	int padding = 0;
	int streamId = 1;
	int uncompressedLength = 0;
	int subType = 0;
	int compressionType = 0;
	int compressedLength = 0;

	public PduDetails(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesQuad(getShareId(), true));
		out.write(getPadding());
		out.write(getStreamId());
		out.write(intToBytesPair(getUncompressedLength(), true));
		out.write(getSubType());
		out.write(getCompressionType());
		out.write(intToBytesPair(getCompressedLength(), true));
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		setShareId(readLongLow(data, cursor, true));
		setPadding(readByteValue(data, cursor));
		setStreamId(readByteValue(data, cursor));
		setUncompressedLength(readIntCursor(data, cursor, true) & 0xFFFF);
		setSubType(readByteValue(data, cursor));
		setCompressionType(readByteValue(data, cursor));
		setCompressedLength(readIntCursor(data, cursor, true) & 0xFFFF);
	}

	public int getShareId() {
		return shareId;
	}

	public void setShareId(int shareId) {
		this.shareId = shareId;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getStreamId() {
		return streamId;
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

	public int getUncompressedLength() {
		return uncompressedLength;
	}

	public void setUncompressedLength(int uncompressedLength) {
		this.uncompressedLength = uncompressedLength;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(int compressionType) {
		this.compressionType = compressionType;
	}

	public int getCompressedLength() {
		return compressedLength;
	}

	public void setCompressedLength(int compressedLength) {
		this.compressedLength = compressedLength;
	}
}
