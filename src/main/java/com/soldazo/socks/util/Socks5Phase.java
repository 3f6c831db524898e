package com.soldazo.socks.util;

/** Where a SOCKS5 connection stands; it decides how Socks5PacketDecoder frames the bytes. */
public enum Socks5Phase {
	AUTH_METHOD, AUTH_USERPASSWORD, PROCESS_COMMAND, CONNECTION_ESTABLISHED, UNKNOWN
}
