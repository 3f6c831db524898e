package com.zentario.desktop.channel.command;

import com.zentario.desktop.api.vo.DataStorageInfo;
import com.zentario.desktop.clipboard.redirect.RdpdrChannel;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.connection.session.OutgoingPacket;
import com.zentario.desktop.connection.session.PacketStream;
import com.zentario.desktop.core.connection.session.channel.PacketSender;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.irp.header.AbstractCapability;
import com.zentario.desktop.irp.header.IrpRequestHeader;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session's disk announced on the rdpdr channel as a file system drive. Its I/O requests go
 * to a DiskIrpHandler over the session disk, or to a FileIrpHandler over the storage's base path
 * when there is no session disk; the completions go back on the channel.
 */
public class DiskDevice extends AbstractCapability implements PacketSender {

	private static final Logger LOG = LoggerFactory.getLogger(DiskDevice.class);

	final ChannelHandler2 handler;

	public DiskDevice(RdpSession session, DataStorageInfo storageInfo) {
		super(session);
		String name = session.getTransEnvironment() != null ? String.valueOf(session.getTransEnvironment().getSessionId()) : "disk";
		handler = storageInfo.getSessionDisk() != null ? new DiskIrpHandler(name, storageInfo, session)
				: new FileIrpHandler(name, storageInfo);
		handler.setPacketSender(this);
		getHeader().setLabel("DISK");
	}

	@Override
	public int getType() {
		return handler.getType();
	}

	@Override
	public void writeBody(PacketBuffer out) {
	}

	@Override
	public void handleData(byte[] data, Counter position, int rest, IrpRequestHeader irpHeader, RdpdrChannel context) {
		ExecContext request = new ExecContext();
		request.deviceId = irpHeader.getDeviceId();
		request.fileId = irpHeader.getFileId();
		request.completionId = irpHeader.getCompletionId();
		request.majorFunction = irpHeader.getMajorFunction();
		request.minorFunction = irpHeader.getMinorFunction();
		// The channel reuses its buffer for the next message, and the handler may run the request later.
		request.packetStream = new PacketStream(Arrays.copyOf(data, rest), position.get());
		try {
			int status;
			try {
				status = ((DataChannel) handler).enqueue(request.packetStream, request);
			} catch (Exception e) {
				LOG.error("I/O request failed: " + irpHeader, e);
				// answered all the same: STATUS_UNSUCCESSFUL with a zero length (or file id) and padding
				status = 0xC0000001;
				request.resultBuffer.reset();
				request.output.write(new byte[5]);
			}
			// STATUS_PENDING: the handler sends the completion when it has run the request
			if (status != 0x103) {
				request.output.flush();
				byte[] result = request.resultBuffer.toByteArray();
				OutgoingPacket completion = new OutgoingPacket(16 + result.length);
				completion.writeShort(0x4472); // RDPDR_CTYP_CORE
				completion.writeShort(0x4943); // PAKID_CORE_DEVICE_IOCOMPLETION
				completion.writeInt(request.deviceId);
				completion.writeInt(request.completionId);
				completion.writeInt(status);
				completion.writeBytes(result, 0, completion.position(), result.length);
				completion.finish();
				send(completion);
			}
		} catch (Exception e) {
			LOG.error("I/O request failed: " + irpHeader, e);
		}
	}

	/**
	 * Sends the packet's bytes up to its end mark on the rdpdr channel.
	 */
	@Override
	public void send(OutgoingPacket packet) throws Exception {
		byte[] bytes = new byte[packet.getEnd()];
		packet.setPosition(0);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) packet.read8();
		}
		RawElement raw = new RawElement(getSession());
		raw.setData(bytes);
		getRdpdrChannel().dispatch(raw, this, null);
	}
}
