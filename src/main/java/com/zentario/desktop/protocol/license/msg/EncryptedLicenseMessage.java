package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;
import com.zentario.desktop.app.transport.crypto.NtlmV2Response;
import com.zentario.desktop.rdp.client.license.LicenseInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Incoming license message. A type-9 block is RC4-decrypted with the session's decrypt key and
 * parsed as LicenseInfo. Encoding writes nothing.
 */
public abstract class EncryptedLicenseMessage extends LicenseMessage {

	TypedDataBlock			encryptedInfo	= null;
	byte[]					macData			= EncryptedLicenseMessage.DEFAULT_MAC_BYTES;

	byte[]					decryptData		= EncryptedLicenseMessage.DEFAULT_DATA_BYTES;
	LicenseInfo				newLicenseInfo	= null;

	public EncryptedLicenseMessage(RdpSession session) {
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
		getEncryptedInfo().decode(data, c);
		// These 16 bytes follow the encrypted block, so the block must be decoded first to move c
		// past it.
		setMacData(readBytes(data, c, 16));

		NtlmV2Response nss = getSession().getCryptoHandler();
		// A new cipher on every decode starts the RC4 keystream at its beginning. RC4 is a stream
		// cipher, so the output has the same length as the input.
		Cipher cipher = Cipher.getInstance("RC4");

		SecretKeySpec key = new SecretKeySpec(nss.getDecryptKey(), "RC4");
		cipher.init(Cipher.DECRYPT_MODE, key);
		setDecryptData(cipher.update(getEncryptedInfo().getData()));

		// The decrypted bytes are parsed from their own start with a fresh cursor. c is not moved
		// by this step.
		getNewLicenseInfo().decode(getDecryptData(), newCursor());
	}

	public byte[] getMacData() {
		return macData;
	}

	public void setMacData(byte[] macData) {
		this.macData = macData;
	}

	public TypedDataBlock getEncryptedInfo() {
		if (encryptedInfo == null) {
			encryptedInfo = new TypedDataBlock(getSession());
			encryptedInfo.setType(9);
		}
		return encryptedInfo;
	}

	public byte[] getDecryptData() {
		return decryptData;
	}

	public void setDecryptData(byte[] decryptData) {
		this.decryptData = decryptData;
	}

	public LicenseInfo getNewLicenseInfo() {
		if (newLicenseInfo == null) {
			newLicenseInfo = new LicenseInfo(getSession());
		}
		return newLicenseInfo;
	}

	@Override
	public String toString() {
		// The output includes the decrypted bytes in Base64.
		String result = "EncryptedLicenseInfo:" + getEncryptedInfo();
		result += "\r\nMAC Data=" + toBase64(getMacData());
		result += "\r\nDecrypt Data Array=\r\n" + toBase64(getDecryptData());
		result += "\r\nNew License Information:" + getNewLicenseInfo();
		return result;
	}

}
