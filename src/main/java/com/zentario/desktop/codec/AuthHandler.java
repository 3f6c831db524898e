package com.zentario.desktop.codec;

import com.zentario.desktop.app.transport.crypto.MD4Digest;
import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;
import com.zentario.desktop.ber.universal.IntegerNode;
import com.zentario.desktop.ber.universal.OctetStringNode;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.util.ByteBlock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network Level Authentication: CredSSP (MS-CSSP, TSRequest version 2) over the TLS connection with
 * NTLMv2 (MS-NLMP) as the authentication package. On success the connection stage is 0, on failure
 * 4. The connection reads whole TSRequests while the stage is 2.
 */
public class AuthHandler extends ContextCodec {
	private static final Logger log = LoggerFactory.getLogger(AuthHandler.class);
	/** NEGOTIATE_56, KEY_EXCH, 128, VERSION, EXTENDED_SESSIONSECURITY, ALWAYS_SIGN, NTLM, SEAL, SIGN, REQUEST_TARGET, UNICODE. */
	static final int FLAGS = 0xE2088235;
	static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

	final SecureRandom random = new SecureRandom();
	byte[] sealKey, signKey, serverSealKey;
	Cipher sealer, unsealer;
	int sequence = 0;

	public AuthHandler(RdpSession session) {
		super(session);
	}

	public void authenticate() throws Exception {
		RdpSession session = getContext();
		RdpConnection connection = session.getConnection();
		connection.startTls();
		byte[] publicKey = connection.getServerPublicKey();
		session.setConnectionStage(2);
		try {
			byte[] negotiate = negotiateMessage();
			connection.send(tsRequest(negotiate, null, null));
			byte[] challenge = findOctets(receive(connection), 1);
			byte[] authenticate = authenticateMessage(challenge, session.getDomain(), session.getUsername(),
					session.getPassword());
			connection.send(tsRequest(authenticate, null, seal(publicKey)));
			byte[] echo = unseal(findOctets(receive(connection), 3));
			echo[0]--;
			if (!Arrays.equals(echo, publicKey)) {
				throw new IOException("The server did not prove its public key");
			}
			connection.send(tsRequest(null, seal(credentials(session)), null));
			session.setConnectionStage(0);
		} catch (Exception e) {
			log.error("NLA failed", e);
			session.setConnectionStage(4);
			session.addString(this, "NLA failed: " + e.getMessage());
		}
	}

	BerNode receive(RdpConnection connection) throws IOException {
		ByteBlock block = connection.receive();
		try {
			byte[] bytes = block.copyBytes();
			BerDecoder decoder = new BerDecoder(getContext());
			BerNode root = decoder.createNode(bytes[0] & 0xFF);
			decoder.readElement(bytes, newCursor(), root);
			BerNode error = child(root, 4);
			if (error != null) {
				throw new IOException("CredSSP error code 0x" + Integer.toHexString(((IntegerNode) error).getValue()));
			}
			return root;
		} finally {
			ByteArrayAllocator.release(block);
		}
	}

	/** The content of the context tag [tag] of a TSRequest: negoTokens (1) or pubKeyAuth (3). */
	byte[] findOctets(BerNode request, int tag) throws IOException {
		BerNode node = child(request, tag);
		while (node != null && !(node instanceof OctetStringNode)) {
			node = node.childCount() > 0 ? node.childAt(0) : null;
		}
		if (node == null) {
			throw new IOException("TSRequest field [" + tag + "] is missing");
		}
		return ((OctetStringNode) node).getData();
	}

	static BerNode child(BerNode sequence, int tag) {
		for (BerNode n : sequence.getChildren()) {
			if (n.getTagClass() == 2 && n.getTagNumber() == tag) {
				return n.childCount() > 0 ? n.childAt(0) : null;
			}
		}
		return null;
	}

	// ---- DER of the TSRequest and the credentials

	byte[] der(int dw, int ctx, int tag, byte[]... parts) {
		byte[] content = concat(parts);
		return concat(new byte[][] { encodeHeader(dw, ctx, tag, content.length), content });
	}

	byte[] explicit(int tag, byte[] inner) {
		return der(2, 1, tag, inner);
	}

	byte[] octets(byte[] data) {
		return der(0, 0, 4, data);
	}

	byte[] sequence(byte[]... parts) {
		return der(0, 1, 16, parts);
	}

	byte[] tsRequest(byte[] negoToken, byte[] authInfo, byte[] pubKeyAuth) {
		byte[] version = explicit(0, der(0, 0, 2, new byte[] { 2 }));
		byte[] nego = negoToken == null ? EMPTY_BYTES : explicit(1, sequence(sequence(explicit(0, octets(negoToken)))));
		byte[] auth = authInfo == null ? EMPTY_BYTES : explicit(2, octets(authInfo));
		byte[] pub = pubKeyAuth == null ? EMPTY_BYTES : explicit(3, octets(pubKeyAuth));
		return sequence(version, nego, auth, pub);
	}

	byte[] credentials(RdpSession session) {
		byte[] password = sequence(explicit(0, octets(utf16(session.getDomain()))),
				explicit(1, octets(utf16(session.getUsername()))), explicit(2, octets(utf16(session.getPassword()))));
		return sequence(explicit(0, der(0, 0, 2, new byte[] { 1 })), explicit(1, octets(password)));
	}

	static byte[] utf16(String s) {
		return s == null ? EMPTY_BYTES : s.getBytes(StandardCharsets.UTF_16LE);
	}

	// ---- NTLM messages

	byte[] negotiateMessage() {
		return concat(new byte[][] { SIGNATURE, intToBytesQuad(1, true), intToBytesQuad(FLAGS, true),
				new byte[16], version() });
	}

	static byte[] version() {
		return new byte[] { 6, 1, (byte) 0xB1, 0x1D, 0, 0, 0, 15 };
	}

	byte[] authenticateMessage(byte[] challenge, String domain, String user, String password)
			throws GeneralSecurityException {
		byte[] serverChallenge = subBytes(challenge, 24, 8);
		int infoLength = readIntAt(challenge, 40, true);
		int infoOffset = readLongAt(challenge, 44, true);
		byte[] targetInfo = subBytes(challenge, infoOffset, infoLength);

		byte[] responseKey = hmac(md4(utf16(password)), utf16(user.toUpperCase() + (domain == null ? "" : domain)));
		byte[] clientChallenge = new byte[8];
		random.nextBytes(clientChallenge);
		byte[] time = timestamp(targetInfo);
		byte[] temp = concat(new byte[][] { { 1, 1, 0, 0, 0, 0, 0, 0 }, time, clientChallenge,
				new byte[4], targetInfo, new byte[4] });
		byte[] proof = hmac(responseKey, concat(new byte[][] { serverChallenge, temp }));
		byte[] ntResponse = concat(new byte[][] { proof, temp });
		byte[] keyExchangeKey = hmac(responseKey, proof);

		byte[] exportedKey = new byte[16];
		random.nextBytes(exportedKey);
		Cipher rc4 = Cipher.getInstance("RC4");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyExchangeKey, "RC4"));
		byte[] encryptedKey = rc4.doFinal(exportedKey);

		signKey = md5(exportedKey, "session key to client-to-server signing key magic constant\0");
		sealKey = md5(exportedKey, "session key to client-to-server sealing key magic constant\0");
		serverSealKey = md5(exportedKey, "session key to server-to-client sealing key magic constant\0");
		sealer = Cipher.getInstance("RC4");
		sealer.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sealKey, "RC4"));
		unsealer = Cipher.getInstance("RC4");
		unsealer.init(Cipher.DECRYPT_MODE, new SecretKeySpec(serverSealKey, "RC4"));

		byte[][] payloads = { new byte[24], ntResponse, utf16(domain), utf16(user), utf16("localhost"), encryptedKey };
		int offset = 72;
		byte[][] parts = new byte[2 + payloads.length * 2 + 2][];
		int p = 0;
		parts[p++] = SIGNATURE;
		parts[p++] = intToBytesQuad(3, true);
		for (byte[] payload : payloads) {
			parts[p++] = concat(new byte[][] { intToBytesPair(payload.length, true), intToBytesPair(payload.length, true),
					intToBytesQuad(offset, true) });
			offset += payload.length;
		}
		parts[p++] = intToBytesQuad(FLAGS, true);
		parts[p++] = version();
		System.arraycopy(payloads, 0, parts, p, payloads.length);
		return concat(parts);
	}

	/**
	 * The server's MsvAvTimestamp (AV pair 7) when it sent one, as MS-NLMP asks; else the time now,
	 * in 100 ns units since 1601.
	 */
	byte[] timestamp(byte[] targetInfo) {
		for (int i = 0; i + 4 <= targetInfo.length; i += 4 + readIntAt(targetInfo, i + 2, true)) {
			if (readIntAt(targetInfo, i, true) == 7) {
				return subBytes(targetInfo, i + 4, 8);
			}
		}
		return longToBytesAlt((System.currentTimeMillis() + 11644473600000L) * 10000L, true);
	}

	/** EncryptMessage with extended session security: the 16-byte signature, then the sealed data. */
	byte[] seal(byte[] data) throws GeneralSecurityException {
		byte[] seq = intToBytesQuad(sequence++, true);
		byte[] sealed = sealer.update(data);
		byte[] checksum = sealer.update(subBytes(hmac(signKey, concat(new byte[][] { seq, data })), 0, 8));
		return concat(new byte[][] { { 1, 0, 0, 0 }, checksum, seq, sealed });
	}

	byte[] unseal(byte[] message) {
		return unsealer.update(message, 16, message.length - 16);
	}

	static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	static byte[] md4(byte[] data) {
		return new MD4Digest().digest(data);
	}

	static byte[] md5(byte[] key, String magic) throws GeneralSecurityException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(key);
		return md5.digest(magic.getBytes(StandardCharsets.US_ASCII));
	}
}
