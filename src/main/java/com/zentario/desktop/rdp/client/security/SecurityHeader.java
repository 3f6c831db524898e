package com.zentario.desktop.rdp.client.security;

import com.zentario.desktop.protocol.contracts.Transformer;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class SecurityHeader extends OutboundPacket implements Transformer {
    int version = 0x00000003;
    int sequence = 0x00000000;
    int size = 0x0000;

    public SecurityHeader(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer buffer) throws IOException {
        buffer.write(intToByteArray(getVersion()));
        buffer.write(intToByteArray(getSequence()));
        buffer.write(intToBytesPair(getSize(), false));
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
        setVersion(readByteValue(data, cursor));
        setSequence(readByteValue(data, cursor));
        setSize(readIntCursor(data, cursor, false));
    }

    @Override
    public byte[] transform(byte[] bytes) throws Exception {
    	byte[] result = DEFAULT_BYTES;
        PacketBuffer buffer = newOutputBuffer();
        // size covers this 4-byte header plus the payload
        setSize(4 + bytes.length);
        buffer.write(toBytes());
        buffer.write(bytes);
        result = buffer.toByteArray();
        buffer.close();
        return result;
    }

	@Override
	public void writeBlock(byte[] bytes, Counter cursor) {
		decode(bytes, cursor);
	}
    
    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int value) {
        this.sequence = value;
    }

	public int getSize() {
		return this.size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
