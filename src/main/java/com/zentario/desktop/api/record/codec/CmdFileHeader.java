/*
 * Holds the fields read from a command file's header: identifiers, version, creation time, linked
 * event file, record type, session id, protocol and screen resolution. It is a mutable bean with
 * plain get/set pairs and no checks, so each field keeps its default until something sets it.
 */
package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.api.constant.DeskProtocol;

public class CmdFileHeader {

	private String uuid;		// 文件 UUID
	private String version; 	// 文件版本
	private long createTime; 	// 创建时间
	private String eventFile; 	// 对应的关联文件
	private String consumerUuid; // 用户 UUID
	
	private int recordType;		// 录制类型

	private int sessionId; 		// 会话 ID
	private DeskProtocol protocol;
	/**
	 * Kept as a single string; nothing here splits it into width and height.
	 */
	private String screenResolution;

	/**
	 * With the empty constructor, strings and protocol start as null and numeric fields start at
	 * 0.
	 */
	public CmdFileHeader() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public DeskProtocol getProtocol() {
		return protocol;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getEventFile() {
		return eventFile;
	}

	public void setEventFile(String eventFile) {
		this.eventFile = eventFile;
	}

	public String getConsumerUuid() {
		return consumerUuid;
	}

	public void setConsumerUuid(String consumerUuid) {
		this.consumerUuid = consumerUuid;
	}

	public int getRecordType() {
		return recordType;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	public void setProtocol(DeskProtocol protocol) {
		this.protocol = protocol;
	}

	public String getScreenResolution() {
		return screenResolution;
	}

	public void setScreenResolution(String screenResolution) {
		this.screenResolution = screenResolution;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
}
