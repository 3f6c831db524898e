package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.util.HashMap;
import java.util.Map;

/**
 * Decode reads five fields in order. Encode is inherited and writes only the component and packet
 * id.
 */
public class IrpRequestHeader extends SharedHeaderBase {

	static final Map<Integer, String> MAJOR_FUNCTION_NAMES = new HashMap<>();
	static final Map<Integer, String> MINOR_FUNCTION_NAMES = new HashMap<>();
	static {
		String[] major = { "CREATE", null, "CLOSE", "READ", "WRITE", "QUERY_INFORMATION", "SET_INFORMATION", null, null,
				null, "QUERY_VOLUME_INFORMATION", "SET_VOLUME_INFORMATION", "DIRECTORY_CONTROL", "FILE_SYSTEM_CONTROL",
				"DEVICE_CONTROL", null, null, "LOCK_CONTROL" };
		for (int i = 0; i < major.length; i++) {
			if (major[i] != null) {
				MAJOR_FUNCTION_NAMES.put(i, "IRP_MJ_" + major[i]);
			}
		}
		MINOR_FUNCTION_NAMES.put(0, "");
		MINOR_FUNCTION_NAMES.put(1, "IRP_MN_QUERY_DIRECTORY");
		MINOR_FUNCTION_NAMES.put(2, "IRP_MN_NOTIFY_CHANGE_DIRECTORY");
	}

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
		return 0x4472;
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
