package com.zentario.desktop.counter.api;

/**
 * Shared byte constants of the codecs: default field values, terminators and the fixed tables of
 * the RDP standard security and licensing key derivation (MS-RDPBCGR 5.3.5, 5.3.6).
 */
public interface ByteConstants {

	/** Direction of a key update. */
	enum CryptoDirection {
		ENCRYPT, DECRYPT
	}

	byte[] EMPTY_BYTES = new byte[0];
	/** BER: empty content. */
	byte[] EMPTY = EMPTY_BYTES;

	byte[] DEFAULT_BYTES = EMPTY_BYTES;
	byte[] DEFAULT_DATA = EMPTY_BYTES;
	byte[] DEFAULT_DATA_BYTES = EMPTY_BYTES;
	byte[] DEFAULT_MAC_BYTES = EMPTY_BYTES;
	byte[] DEFAULT_FLAG_BYTES = EMPTY_BYTES;
	byte[] DEFAULT_RANDOM_BYTES = EMPTY_BYTES;
	byte[] DEFAULT_PDU_DATA = EMPTY_BYTES;
	byte[] DEFAULT_RAW_DATA = EMPTY_BYTES;
	byte[] DEFAULT_HEADER_BYTES = EMPTY_BYTES;
	byte[] DEFAULT_LAST_BYTES = EMPTY_BYTES;
	byte[] DEFAULT_BLOCK = EMPTY_BYTES;
	byte[] DEFAULT_PAYLOAD = EMPTY_BYTES;
	byte[] EMPTY_NAME = EMPTY_BYTES;
	byte[] DEFAULT_CLIENT_CHALLENGE = EMPTY_BYTES;
	byte[] DEFAULT_NT_PROOF_STR = EMPTY_BYTES;
	byte[] DEFAULT_CHANNEL_BINDINGS = EMPTY_BYTES;
	byte[] EMPTY_SHORT_NAME = EMPTY_BYTES;

	byte[] NEWLINE_BYTES = { '\r', '\n' };
	/** One zero byte after an ANSI string. */
	byte[] TERMINATOR = { 0 };
	/** A zero UTF-16 character. */
	byte[] NULL_TERMINATOR = { 0, 0 };
	/** Eight zero bytes after the encrypted client random. */
	byte[] PAYLOAD_TERMINATOR = new byte[8];
	/** Four pad bytes after a clipboard PDU. */
	byte[] TRAILER = { 0, 0, 0, 0 };

	/** Clipboard format ids: CF_TEXT and CF_UNICODETEXT. */
	int ASCII_FORMAT = 1;
	int UNICODE_FORMAT = 13;

	/** Two-digit hex name of each byte value. */
	String[] BYTE_NAMES = Tables.byteNames();

	/** Pad1 (0x36 x 40) and Pad2 (0x5C x 48) of the MAC and key update hashes. */
	byte[] shaPad = Tables.filled(40, 0x36);
	byte[] md5Pad = Tables.filled(48, 0x5C);
	byte[] MAGIC_1 = shaPad;
	byte[] MAGIC_2 = md5Pad;

	/** Salts of the pre-master hash ("A", "BB", "CCC") and of the master hash ("X", "YY", "ZZZ"). */
	byte[][] MAGIC_BLOCKS_1 = { { 'A' }, { 'B', 'B' }, { 'C', 'C', 'C' } };
	byte[][] MAGIC_BLOCKS_2 = { { 'X' }, { 'Y', 'Y' }, { 'Z', 'Z', 'Z' } };
	/** Licensing key derivation uses the same salts in both passes. */
	byte[][] keySalts = MAGIC_BLOCKS_1;

	/** FIPS key expansion: the bit-reversed value of each byte, then its odd-parity form. */
	int[] keyIndexTable = Tables.reversed();
	int[] keyValueTable = Tables.oddParity();

	/** Licensing error codes and state transitions (MS-RDPELE 2.2.2.7.1). */
	Object[][] CODE_TABLE = {
			{ 0x01, 0x02, 0x03, 0x04, 0x06, 0x07, 0x08, 0x0B, 0x0C },
			{ "ERR_INVALID_SERVER_CERTIFICATE", "ERR_NO_LICENSE", "ERR_INVALID_MAC", "ERR_INVALID_SCOPE",
					"ERR_NO_LICENSE_SERVER", "STATUS_VALID_CLIENT", "ERR_INVALID_CLIENT",
					"ERR_INVALID_PRODUCTID", "ERR_INVALID_MESSAGE_LEN" } };
	Object[][] STATE_TABLE = {
			{ 0x01, 0x02, 0x03, 0x04 },
			{ "ST_TOTAL_ABORT", "ST_NO_TRANSITION", "ST_RESET_PHASE_TO_START", "ST_RESEND_LAST_MESSAGE" } };

	/** Builds the tables above. */
	final class Tables {
		private Tables() {
		}

		static byte[] filled(int n, int value) {
			byte[] b = new byte[n];
			java.util.Arrays.fill(b, (byte) value);
			return b;
		}

		static String[] byteNames() {
			String[] names = new String[256];
			for (int i = 0; i < 256; i++) {
				names[i] = String.format("%02X", i);
			}
			return names;
		}

		static int[] reversed() {
			int[] t = new int[256];
			for (int i = 0; i < 256; i++) {
				t[i] = Integer.reverse(i) >>> 24;
			}
			return t;
		}

		static int[] oddParity() {
			int[] t = new int[256];
			for (int i = 0; i < 256; i++) {
				t[i] = (i & 0xFE) | ((Integer.bitCount(i & 0xFE) & 1) == 0 ? 1 : 0);
			}
			return t;
		}
	}
}
