package com.zentario.desktop.app.transport.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;
import com.zentario.desktop.ber.universal.IntegerNode;
import com.zentario.desktop.ber.universal.ObjectIdentifierNode;
import com.zentario.desktop.bytes.SimpleCounter;

import org.junit.jupiter.api.Test;

/**
 * Known answers: RC4 from RFC 6229, the licensing keys (MS-RDPELE 5.1.3, all-zero pre-master
 * secret) and the FIPS keys (MS-RDPBCGR 5.3.5.2) for fixed randoms, the BER examples of X.690.
 */
class KeyDerivationVectorsTest {
	static final byte[] CLIENT_RANDOM = new byte[32], SERVER_RANDOM = new byte[32];
	static {
		for (int i = 0; i < 32; i++) {
			CLIENT_RANDOM[i] = (byte) i;
			SERVER_RANDOM[i] = (byte) (0x80 + i);
		}
	}

	@Test
	void rc4KeyHolder() throws Exception {
		byte[] stream = new NtlmV1Response(null).newDecryptCipher(hex("0102030405")).update(new byte[16]);
		assertArrayEquals(hex("b2396305f03dc027ccc3524a0a1118a8"), stream);
	}

	@Test
	void licensingKeys() throws Exception {
		NtlmV2Response keys = new NtlmV2Response(null);
		keys.setLocalNonce(CLIENT_RANDOM);
		keys.setRemoteNonce(SERVER_RANDOM);
		keys.authenticate();
		assertArrayEquals(hex("70b66943b537faa0b066e77f24436478"), keys.getSessionKey());
		assertArrayEquals(hex("28bca1b2863b475c21c81c7a59291cbc"), keys.getEncryptKey());
	}

	@Test
	void fipsKeys() throws Exception {
		DesKeyDeriver keys = new DesKeyDeriver(null);
		keys.deriveSessionKeys(CLIENT_RANDOM, SERVER_RANDOM);
		assertArrayEquals(hex("51760d26514904733e4a190238456b733d192f5d316d6e68"), keys.getEncryptKey());
		assertArrayEquals(hex("7976524c166b2f7f2076340d750d4013643d261626437a3d"), keys.getDecryptKey());
		assertArrayEquals(hex("e35f4e098fa513f150b10898ea97347778de1bbe"), keys.getSessionKey());
	}

	/** SEQUENCE { INTEGER 5, OID 2.100.3 (X.690 8.19.5), OCTET STRING of 38 bytes, long length 81 26 (8.1.3.5) }. */
	@Test
	void berTree() throws Exception {
		byte[] der = hex("3031" + "020105" + "0603813403" + "048126" + "00".repeat(38));
		BerDecoder decoder = new BerDecoder(null);
		BerNode root = decoder.createNode(der[0] & 0xFF);
		decoder.readElement(der, new SimpleCounter(), root);
		assertEquals(3, root.childCount());
		assertEquals(5, ((IntegerNode) root.childAt(0)).getValue());
		assertEquals("2.100.3", ((ObjectIdentifierNode) root.childAt(1)).getOid());
		assertEquals(38, root.childAt(2).getContent().length);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
