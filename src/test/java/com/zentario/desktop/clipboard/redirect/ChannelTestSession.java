package com.zentario.desktop.clipboard.redirect;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.remote.rdp.client.codec.channel.BaseHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session that keeps what its channels send (the channel data after the 8-byte channel PDU
 * header) and the instructions it would hand the gateway's client.
 */
class ChannelTestSession extends RdpSession {
	final List<byte[]> sent = new CopyOnWriteArrayList<>();
	final List<Command> instructions = new CopyOnWriteArrayList<>();

	ChannelTestSession(TransEnvironment environment) {
		super(null);
		setTransEnvironment(environment);
	}

	@Override
	public synchronized void sendData(byte[] bytes, OptionBase option, int channelId) {
		sent.add(Arrays.copyOfRange(bytes, 8, bytes.length));
	}

	@Override
	public void addInstruction(Command instruction) {
		instructions.add(instruction);
	}

	<T extends BaseHandler> T register(T channel, int id) {
		channel.setSequence(id);
		getChannels().put(id, channel);
		return channel;
	}

	/** Hands the channel one chunk from the server: channel PDU header (first and last) and data. */
	static void receive(BaseHandler channel, byte[] data) throws Exception {
		byte[] frame = bytes(data.length, 3, data);
		channel.handleData(frame, TlvCodec.newCursor(), frame.length, null);
	}

	/** Little-endian bytes: Integer 4 bytes, Short 2, String UTF-16LE, byte[] as it is. */
	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof Integer) {
				int v = (Integer) p;
				out.write(v);
				out.write(v >> 8);
				out.write(v >> 16);
				out.write(v >> 24);
			} else if (p instanceof Short) {
				out.write((Short) p);
				out.write((Short) p >> 8);
			} else if (p instanceof String) {
				out.writeBytes(((String) p).getBytes(StandardCharsets.UTF_16LE));
			} else {
				out.writeBytes((byte[]) p);
			}
		}
		return out.toByteArray();
	}

	static short s(int v) {
		return (short) v;
	}
}
