/*
 * read() gives headers, cancel runs or Finish until a ZFILE, ZDATA, ZSINIT or ZCOMMAND header sets
 * dataFollows, then data subpackets until one ends in ZCRCE or ZCRCW; readHeader also records the
 * CRC width and whether ZFIN came, and only after ZFIN is "OO" read as Finish. CRC bytes are read,
 * not checked.
 */
package zmodem.zm.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import zmodem.xfer.zm.packet.Cancel;
import zmodem.xfer.zm.packet.DataPacket;
import zmodem.xfer.zm.packet.Finish;
import zmodem.xfer.zm.packet.Header;
import zmodem.xfer.zm.util.ZMPacket;
import zmodem.xfer.zm.util.ZModemCharacter;

/**
 * Stand-in for the ZModem library's packet reader (no registry serves the library): reads hex and
 * binary headers, the data subpackets that follow ZFILE, ZDATA, ZSINIT and ZCOMMAND headers,
 * cancel runs and the closing "OO". Bytes between packets are skipped.
 */
public class ZMPacketInputStream {
	private static final int ZPAD = '*', ZDLE = 0x18;
	private static final int ZCRCE = 'h', ZCRCG = 'i', ZCRCQ = 'j', ZCRCW = 'k';

	private final InputStream in;
	private boolean dataFollows;
	private boolean crc32;
	private boolean finSeen;

	public ZMPacketInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * The next packet, or null at the end of the stream.
	 */
	public ZMPacket read() throws IOException {
		try {
			return dataFollows ? readData() : readPacket();
		} catch (EOFException e) {
			return null;
		}
	}

	private ZMPacket readPacket() throws IOException {
		int cans = 0;
		boolean pad = false;
		boolean o = false;
		while (true) {
			int b = next();
			if (b == ZDLE) {
				if (pad) {
					Header h = readHeader(next());
					if (h != null) {
						return h;
					}
					pad = false;
					continue;
				}
				if (++cans >= 5) {
					return new Cancel();
				}
				continue;
			}
			cans = 0;
			if (b == 'O' && finSeen) {
				if (o) {
					return new Finish();
				}
				o = true;
				continue;
			}
			o = false;
			pad = b == ZPAD;
		}
	}

	private Header readHeader(int format) throws IOException {
		byte[] raw = new byte[5];
		if (format == 'B') {
			for (int i = 0; i < 5; i++) {
				raw[i] = (byte) Integer.parseInt("" + (char) next() + (char) next(), 16);
			}
			for (int i = 0; i < 4; i++) {
				next();
			}
		} else if (format == 'A' || format == 'C') {
			for (int i = 0; i < 5; i++) {
				raw[i] = (byte) unescape(next());
			}
			for (int i = 0; i < (format == 'C' ? 4 : 2); i++) {
				unescape(next());
			}
		} else {
			return null;
		}
		ZModemCharacter type = ZModemCharacter.forValue(raw[0]);
		if (type == null) {
			return null;
		}
		crc32 = format == 'C';
		dataFollows = type == ZModemCharacter.ZFILE || type == ZModemCharacter.ZDATA
				|| type == ZModemCharacter.ZSINIT || type == ZModemCharacter.ZCOMMAND;
		finSeen |= type == ZModemCharacter.ZFIN;
		return new Header(type, new byte[] { raw[1], raw[2], raw[3], raw[4] });
	}

	private DataPacket readData() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while (true) {
			int b = next();
			if (b == ZDLE) {
				int c = next();
				if (c == ZCRCE || c == ZCRCG || c == ZCRCQ || c == ZCRCW) {
					for (int i = 0; i < (crc32 ? 4 : 2); i++) {
						unescape(next());
					}
					dataFollows = c == ZCRCG || c == ZCRCQ;
					return new DataPacket(data.toByteArray());
				}
				data.write(escaped(c));
			} else if (b != 0x11 && b != 0x13 && b != 0x91 && b != 0x93) {
				data.write(b);
			}
		}
	}

	private int unescape(int b) throws IOException {
		return b == ZDLE ? escaped(next()) : b;
	}

	private static int escaped(int c) {
		if (c == 'l') {
			return 0x7f;
		}
		if (c == 'm') {
			return 0xff;
		}
		return c ^ 0x40;
	}

	private int next() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
