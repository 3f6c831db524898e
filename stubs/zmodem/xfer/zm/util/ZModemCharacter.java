package zmodem.xfer.zm.util;

/**
 * Stand-in for the ZModem library's frame types (no registry serves the library), in the order
 * of their numbers on the wire.
 */
public enum ZModemCharacter {
	ZRQINIT, ZRINIT, ZSINIT, ZACK, ZFILE, ZSKIP, ZNAK, ZABORT, ZFIN, ZRPOS, ZDATA, ZEOF, ZFERR, ZCRC,
	ZCHALLENGE, ZCOMPL, ZCAN, ZFREECNT, ZCOMMAND, ZSTDERR;

	public static ZModemCharacter forValue(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
