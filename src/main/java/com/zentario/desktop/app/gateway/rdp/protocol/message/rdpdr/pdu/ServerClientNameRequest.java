package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.base.HeaderAware;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.irp.header.SharedHeaderBase;

/**
 * Server Device Announce Response (PAKID_CORE_DEVICE_REPLY, MS-RDPEFS 2.2.2.1): the device id and
 * the NTSTATUS the server gave the announced device.
 */
public class ServerClientNameRequest extends SharedHeaderBase implements HeaderAware {

	int deviceId;
	int resultCode;

	public ServerClientNameRequest(RdpSession session) {
		super(session);
	}

	@Override
	public int getComponent() {
		return 0x4472;
	}

	@Override
	public int getPacketId() {
		return 0x6472;
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		deviceId = readLongLow(data, cursor, true);
		resultCode = readLongLow(data, cursor, true);
	}

	@Override
	public String toString() {
		return "DeviceId=" + deviceId + ", ResultCode=" + intToText(resultCode);
	}
}
