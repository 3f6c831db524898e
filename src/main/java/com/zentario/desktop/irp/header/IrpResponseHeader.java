package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class IrpResponseHeader extends SharedHeaderBase {

	public IrpResponseHeader(RdpSession session) {
		super(session);
	}

	int deviceId = 0;
	int completionId = 0;
	int ioStatus = 0;

	@Override
	public int getComponent() {
		return 0x4472;
	}

	@Override
	public int getPacketId() {
		// Shares its component with IrpRequestHeader and differs only by this packet id.
		return 0x4943;
	}

	@Override
	public void encode(PacketBuffer out) throws Exception {
		// The component header must come first. After it come device id, completion id and status.
		super.encode(out);
		out.write(intToBytesQuad(this.getDeviceId(), true));
		out.write(intToBytesQuad(this.getCompletionId(), true));
		out.write(intToBytesQuad(this.getIoStatus(), true));

	}

	/**
	 * Leaves every field unchanged and does not move position.
	 */
	@Override
	public void decode(byte[] data, Counter position) {
		// Not decoded
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public int getCompletionId() {
		return completionId;
	}

	public void setCompletionId(int completionId) {
		this.completionId = completionId;
	}

	public int getIoStatus() {
		return ioStatus;
	}

	public void setIoStatus(int ioStatus) {
		this.ioStatus = ioStatus;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder()
				.append("Header: DeviceId=" + this.getDeviceId() + ", CompletionId=" + getCompletionId()
						+ ", IoStatus=" + TlvCodec.intToText(this.getIoStatus()));

		return sb.toString();
	}

}
