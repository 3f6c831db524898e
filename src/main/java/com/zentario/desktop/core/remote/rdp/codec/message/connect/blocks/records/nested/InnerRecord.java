package com.zentario.desktop.core.remote.rdp.codec.message.connect.blocks.records.nested;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.KeyMaterial;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * Server certificate of the server security data (MS-RDPBCGR 2.2.1.4.3.1): a proprietary
 * certificate with an RSA1 public key blob, or an X.509 chain whose last certificate holds the key.
 */
public class InnerRecord extends OutboundPacket implements KeyMaterial {
	byte[] raw = EMPTY_BYTES;
	byte[] exponent = null;
	byte[] modulus = null;

	public InnerRecord(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(raw);
	}

	@Override
	public void decode(byte[] data, Counter cursor) throws IOException {
		int start = cursor.get();
		int version = readLongLow(data, cursor, true) & 0x7FFFFFFF;
		if (version == 1) {
			readLongLow(data, cursor, true); // signature algorithm
			readLongLow(data, cursor, true); // key algorithm
			readIntCursor(data, cursor, true); // BB_RSA_KEY_BLOB
			readIntCursor(data, cursor, true); // blob length
			readLongLow(data, cursor, true); // magic RSA1
			int keyLength = readLongLow(data, cursor, true);
			readLongLow(data, cursor, true); // bit length
			int dataLength = readLongLow(data, cursor, true);
			exponent = readBytes(data, cursor, 4);
			modulus = readBytes(data, cursor, Math.min(keyLength, dataLength + 1));
			cursor.set(data.length);
		} else if (version == 2) {
			int count = readLongLow(data, cursor, true);
			byte[] last = EMPTY_BYTES;
			for (int i = 0; i < count; i++) {
				last = readBytes(data, cursor, readLongLow(data, cursor, true));
			}
			try {
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(last));
				RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
				exponent = littleEndian(key.getPublicExponent().toByteArray());
				modulus = littleEndian(key.getModulus().toByteArray());
			} catch (CertificateException | ClassCastException e) {
				throw new IOException("Server certificate is not an RSA X.509 certificate", e);
			}
		}
		raw = subBytes(data, start, cursor.get() - start);
	}

	/**
	 * Drops a leading sign byte of a big-endian value and turns it little-endian.
	 */
	private byte[] littleEndian(byte[] bigEndian) {
		int skip = (bigEndian.length > 1 && bigEndian[0] == 0) ? 1 : 0;
		byte[] out = new byte[bigEndian.length - skip];
		for (int i = 0; i < out.length; i++) {
			out[i] = bigEndian[bigEndian.length - 1 - i];
		}
		return out;
	}

	/**
	 * @return this record once a key was read, else null
	 */
	public KeyMaterial getKeyMaterial() {
		return modulus == null ? null : this;
	}

	@Override
	public byte[] getPublicKey() {
		return exponent;
	}

	@Override
	public byte[] getPrivateKey() {
		return modulus;
	}
}
