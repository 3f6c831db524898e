package zmodem.xfer.zm.packet;

import zmodem.xfer.zm.util.ZMPacket;
import zmodem.xfer.zm.util.ZModemCharacter;

/**
 * Stand-in for the ZModem library's header packet (no registry serves the library): frame type
 * and its four data bytes.
 */
public class Header extends ZMPacket {
	private final ZModemCharacter type;
	private final byte[] data;

	public Header(ZModemCharacter type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	public ZModemCharacter type() {
		return type;
	}

	public byte[] data() {
		return data;
	}
}
