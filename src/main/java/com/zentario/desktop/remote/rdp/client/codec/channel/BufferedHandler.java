package com.zentario.desktop.remote.rdp.client.codec.channel;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.contracts.SessionFactory2;
import com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body.ContainerRecord;
import com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body.FlagsRecord;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.counter.api.Counter;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler assemble the received data and processes them.
 *
 */
public abstract class BufferedHandler extends BaseHandler {

	private static final Logger log4 = LoggerFactory.getLogger(BufferedHandler.class);

	private byte[] buffer = new byte[1024];

	private int bufferLength;

	private int pendingLength;

	/**
	 * @param session
	 *            instance of {@link RdpSession}
	 */
	public BufferedHandler(RdpSession session) {
		super(session);
	}

	public abstract void processBuffered(byte[] b, Counter rdpResponseCursor, int length) throws Exception;

	public abstract void send(OutboundPacket p, OptionBase i, OutboundPacket lastPacket);

	/**
	 * Grows to at least double the size. For example, a 1024-byte buffer holding 900 bytes that
	 * receives 300 more grows to 2048.
	 */
	private void ensureCapacity(int length) {

		if (bufferLength + length > buffer.length) {
			int len = Math.max(2 * buffer.length, bufferLength + length);
			buffer = Arrays.copyOf(buffer, len);
		}
	}

	/**
	 * Takes length bytes from the cursor. bufferLength and pendingLength always advance together.
	 */
	private void appendData(byte[] b, Counter rdpResponseCursor, int length) {
		ensureCapacity(length);
		System.arraycopy(b, rdpResponseCursor.getAndAdd(length), buffer, bufferLength, length);
		bufferLength += length;
		pendingLength += length;
	}

	@Override
	public void handleData(byte[] b, Counter rdpResponseCursor, int dataEnd, OptionBase messageInstance) throws Exception {

		byte[] data = null;

		FlagsRecord cpr = new FlagsRecord(getSession());
		cpr.decode(b, rdpResponseCursor);

		// A single chunk may be both first and last. If it is neither, it is a middle chunk and is
		// appended.
		boolean first = sameValue(cpr.getValue(), 1);
		boolean last = sameValue(cpr.getValue(), 2);

		// Everything after the flags record up to dataEnd belongs to this chunk.
		int currentPartLength = dataEnd - rdpResponseCursor.get();

		if (!first && !last) {

			appendData(b, rdpResponseCursor, currentPartLength);

		} else {

			if (first) {

				// A first chunk discards anything left from an unfinished earlier message.
				bufferLength = 0;
				pendingLength = 0;
				appendData(b, rdpResponseCursor, currentPartLength);
			}

			if (last) {

				// A chunk that is both first and last was already appended above, so it is not
				// appended again.
				if (!first) {

					appendData(b, rdpResponseCursor, currentPartLength);
				}

				// The buffer may be larger than the message, so only pendingLength bytes are
				// processed.
				data = buffer;

				if (pendingLength > 0) {
					processBuffered(data, newCursor(), pendingLength);

				} else {
					log4.warn("Data is null");
				}

				// Capacity is kept, but the next message starts empty.
				bufferLength = 0;
				pendingLength = 0;
			}
		}
	}

	/**
	 * @return a message allocated by the session when it is dirty, otherwise
	 *         null
	 */
	public OptionBase createMessage() {

		return getSession().isInitialized() ? getSession().createOption(8) : null;
	}

	/**
	 * @return the message from {@link #createMessage()}, possibly null
	 */
	@Override
	public OptionBase open(OutboundPacket packet, OutboundPacket lastPacket) {

		OptionBase msgInstance = createMessage();
		send(packet, msgInstance, lastPacket);

		return msgInstance;
	}

	/**
	 * To be overriden; does nothing by default.
	 *
	 * @param first
	 *            non-zero for the first chunk
	 * @param last
	 *            non-zero for the last chunk
	 * @param b
	 *            data to process
	 * @throws Exception
	 */
	public void onChunk( int first, int last, byte[] b) throws Exception {
    }

	/**
	 * @return a new cursor at 0
	 */
	public Counter getCursor() {
		return newCursor();
	}

	/**
	 * Split the given packet to chunks, and encode channel related data the
	 * chunk. Each chunk is written with {@link #writeData(byte[], OptionBase)}.
	 */
	@Override
	public void dispatch(OutboundPacket packet, SessionFactory2 protocol, OutboundPacket lastPacket) throws Exception {

		// Opened once, and the same message goes with every chunk.
		OptionBase message = protocol.open(packet, lastPacket);

		// For example, a 4000-byte packet is sent as chunks of 1600, 1600 and 800 with flags 1, 0
		// and 2. A packet of 1600 bytes or fewer is sent as one chunk with flags 3. An empty
		// packet writes nothing.
		int chunkSize = 0x640; // 1600

		int first = 1;
		int last = 0;

		RdpSession rdpSession = getSession();

		byte[] data = packet.toBytes();

		Counter cursor = newCursor();

		while (cursor.get() < data.length) {

			if (cursor.get() != 0) {
				first = 0;
			}

			ContainerRecord chunk = new ContainerRecord(rdpSession);

			FlagsRecord flags = chunk.getMetadata();

			// Every chunk carries the total packet length, not the length of the chunk.
			flags.setKind(data.length);

			if (cursor.get() + chunkSize < data.length) {

				byte[] header = readBytes(data, cursor, chunkSize);
				chunk.setHeader(header);
			} else {
				last = 1;
				byte[] header = readBytes(data, cursor);
				chunk.setHeader(header);
			}

			int v = (first != 0 ? 1 : 0) | (last != 0 ? 2 : 0);

			// Mode bits are ORed in, so they must not use bits 1 or 2.
			v |= getChannelMode(packet);

			flags.setFlags(v);

			byte[] chunkData = chunk.toBytes();
			writeData(chunkData, message);
		}
	}

	/**
	 * to be overriden
	 * @param packet
	 * @return value that reflexts channel params
	 */
	public int getChannelMode(OutboundPacket packet) {
		return 0;
	}

}
