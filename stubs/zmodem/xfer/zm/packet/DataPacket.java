package zmodem.xfer.zm.packet;

import zmodem.xfer.zm.util.ZMPacket;

/**
 * Stand-in for the ZModem library's data subpacket (no registry serves the library): the
 * unescaped bytes of one subpacket.
 */
public class DataPacket extends ZMPacket {
	private final byte[] data;

	public DataPacket(byte[] data) {
		this.data = data;
	}

	public byte[] data() {
		return data;
	}
}
