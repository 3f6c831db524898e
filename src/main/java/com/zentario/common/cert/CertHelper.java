package com.zentario.common.cert;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The portal's public key that the agent encrypts its signed requests with and decrypts the
 * portal's replies with. It is read once from the file named by the communicate.publicKey system
 * property, else from conf/communicate.pub under the cloudGateway.home folder (the working
 * directory when that is unset): an RSA key in X.509 encoding, as Base64 text with or without PEM
 * armour.
 */
public class CertHelper {

	private static volatile PublicKey communicatePublicKey;

	public static PublicKey getCommunicatePublicKey() throws IOException, GeneralSecurityException {
		PublicKey key = communicatePublicKey;
		if (key == null) {
			String path = System.getProperty("communicate.publicKey");
			File file = path != null ? new File(path)
					: new File(System.getProperty("cloudGateway.home", "."), "conf/communicate.pub");
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII)
					.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
			communicatePublicKey = key;
		}
		return key;
	}
}
