package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Decode reads five fields in order. Encode is inherited and writes only the component and packet
 * id.
 */
public class IrpRequestHeader extends SharedHeaderBase {

	public IrpRequestHeader(RdpSession session) {
		super(session);
	}

	int deviceId;
	int fileId;
	int completionId;
	int majorFunction;
	int minorFunction;

	@Override
	public int getComponent() {
		// IrpResponseHeader uses the same component, so only the packet id tells a request from a
		// response.
		return 0x4452;
	}

	@Override
	public int getPacketId() {
		return 0x4952;
	}

	@Override
	public void decode(byte[] data, Counter position) {
		// The order is fixed: device, file, completion, then major and minor function.
		setDeviceId(readLongLow(data, position, true));
		setFileId(readLongLow(data, position, true));
		setCompletionId(readLongLow(data, position, true));
		setMajorFunction(readLongLow(data, position, true));
		setMinorFunction(readLongLow(data, position, true));
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public int getCompletionId() {
		return completionId;
	}

	public void setCompletionId(int completionId) {
		this.completionId = completionId;
	}

	public int getMajorFunction() {
		return majorFunction;
	}

	public void setMajorFunction(int majorFunction) {
		this.majorFunction = majorFunction;
	}

	public int getMinorFunction() {
		return minorFunction;
	}

	public void setMinorFunction(int minorFunction) {
		this.minorFunction = minorFunction;
	}

	@Override
	public String toString() {
		// Each function code is shown next to its name from the lookup tables.
		return "DeviceId=" + getDeviceId() + ", FileId=" + getFileId() + ", CompletionId=" + getCompletionId()
				+ ", MajorFunction=" + getMajorFunction() + "(" + MAJOR_FUNCTION_NAMES.get(getMajorFunction())
				+ "), MinorFunction=" + getMinorFunction() + "(" + MINOR_FUNCTION_NAMES.get(getMinorFunction()) + ")";
	}

}
