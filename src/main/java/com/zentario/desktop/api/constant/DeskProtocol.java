/*
 * Connection protocols, each with a numeric code and a lower-case name that toString also returns.
 */
package com.zentario.desktop.api.constant;

public enum DeskProtocol {
	RDP(1, "rdp"), VNC(2, "vnc"), SSH(3, "ssh"), TELNET(4, "telnet"), SFTP(5,
			"sftp"), FTP(6, "ftp"), RECORD(10, "record"), SHELL(11, "shell"),
            UNDEFINED(-1, "undefined");

	private final String protocol;
	private final int code;

	DeskProtocol(int code, String protocol) {
		this.protocol = protocol;
		this.code = code;
	}

	public String value() {
		return protocol;
	}

	public int code() {
		return code;
	}

	@Override
	public String toString() {
		return protocol;
	}

	/**
	 * Matches ignoring case, so "SSH" gives SSH. Null or unknown text gives UNDEFINED, which
	 * byCode(-1) also returns through its own code.
	 */
	public static DeskProtocol byValue(String value) {
		for (DeskProtocol protocol : DeskProtocol.values()) {
			if (protocol.value().equalsIgnoreCase(value)) {
				return protocol;
			}
		}
		return UNDEFINED;
	}

	public static DeskProtocol byCode(int code) {
		for (DeskProtocol protocol : DeskProtocol.values()) {
			if (protocol.code() == code) {
				return protocol;
			}
		}
		return UNDEFINED;
	}
}
