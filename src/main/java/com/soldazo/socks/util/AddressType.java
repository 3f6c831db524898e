package com.soldazo.socks.util;

/** SOCKS5 ATYP values; UNKNOWN for any other byte. */
public enum AddressType {
	IP_V4((byte) 1), DOMAIN((byte) 3), IP_V6((byte) 4), UNKNOWN((byte) -1);

	private final byte value;

	AddressType(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	public static AddressType valueOf(byte value) {
		for (AddressType type : values()) {
			if (type.value == value && type != UNKNOWN)
				return type;
		}
		return UNKNOWN;
	}
}
