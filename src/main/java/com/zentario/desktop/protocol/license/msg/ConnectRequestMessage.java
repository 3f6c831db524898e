package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;
import com.zentario.desktop.app.transport.crypto.NtlmV2Response;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Incoming LMT_PLATFORM_CHALLENGE message: 4 flag bytes, the encrypted challenge block, then 16
 * MAC bytes. The challenge is RC4-decrypted into decryptData. Encoding writes nothing.
 */
public class ConnectRequestMessage extends LicenseMessage {

	byte[]					connectFlags			= ConnectRequestMessage.DEFAULT_FLAG_BYTES;
	TypedDataBlock			encryptedPlatformChallenge	= null;
	byte[]					macData					= ConnectRequestMessage.DEFAULT_MAC_BYTES;

	byte[]					decryptData				= ConnectRequestMessage.DEFAULT_DATA_BYTES;

	public ConnectRequestMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) {
		// this is a read-only message.
		// writing this message is not supported.
	}

	@Override
	public void decode(byte[] data, Counter c) throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException {
		// Each read advances c, so this order fixes where every field is taken from.
		setConnectFlags(readBytes(data, c, 4));
		getEncryptedPlatformChallenge().decode(data, c);
		setMacData(readBytes(data, c, 16));

		NtlmV2Response nss = getSession().getCryptoHandler();
		// A fresh cipher per decode restarts the RC4 keystream. Sharing one cipher across messages
		// would continue the stream instead.
		Cipher cipher = Cipher.getInstance("RC4");

		SecretKeySpec key = new SecretKeySpec(nss.getDecryptKey(), "RC4");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// The decrypted challenge has the same length as the encrypted block's data.
		setDecryptData(cipher.update(getEncryptedPlatformChallenge().getData()));
	}

	@Override
	public int getMessageType() {
		return LicenseMessage.LMT_PLATFORM_CHALLENGE;
	}

	public byte[] getConnectFlags() {
		return connectFlags;
	}

	public void setConnectFlags(byte[] connectFlags) {
		this.connectFlags = connectFlags;
	}

	public byte[] getMacData() {
		return macData;
	}

	public void setMacData(byte[] macData) {
		this.macData = macData;
	}

	public TypedDataBlock getEncryptedPlatformChallenge() {
		if (encryptedPlatformChallenge == null) {
			// Unlike the other typed blocks, no type is assigned here.
			encryptedPlatformChallenge = new TypedDataBlock(getSession());
		}
		return encryptedPlatformChallenge;
	}

	public byte[] getDecryptData() {
		return decryptData;
	}

	public void setDecryptData(byte[] decryptData) {
		this.decryptData = decryptData;
	}

	@Override
	public String toString() {
		String result = "Connect Flags=\r\n" + toBase64(getConnectFlags());
		result += "\r\nEncrypted Platform Challenge=\r\n" + getEncryptedPlatformChallenge();
		result += "\r\nMAC Data=\r\n" + toBase64(getMacData());
		result += "\r\nDecrypt Data Array=\r\n" + toBase64(getDecryptData());
		return result;
	}

}
