package com.zentario.stunnel;

import org.apache.commons.codec.binary.Hex;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC signing of tunnel and HTTP requests, and parsing of server endpoints.
 * <p>
 * The signed text is the identity followed by the parameters sorted by name ("&amp;k=v" each);
 * the digest is HmacSHA256 in hex. V1 takes its key from the system property
 * {@code stunnel.hmac.key}, shared by client and server; when it is unset the identity is the key.
 */
public class STunnelUtil {
	public static final String HMAC_KEY_PROPERTY = "stunnel.hmac.key";

	public static boolean checkHmacV1(String hmac, String identity, Map<String, Object> params) {
		String expected = generateHmac(identity, params);
		return hmac != null && MessageDigest.isEqual(hmac.getBytes(StandardCharsets.UTF_8),
				expected.getBytes(StandardCharsets.UTF_8));
	}

	public static String generateHmac(String clientInfo, Map<String, Object> params) {
		String key = System.getProperty(HMAC_KEY_PROPERTY);
		if (key == null || key.isEmpty())
			key = clientInfo == null ? "" : clientInfo;
		return generateHmacV2(clientInfo, key.toCharArray(), params);
	}

	public static String generateHmacV2(String clientInfo, char[] secretKey, Map<String, Object> params) {
		StringBuilder text = new StringBuilder(clientInfo == null ? "" : clientInfo);
		if (params != null) {
			for (Map.Entry<String, Object> e : new TreeMap<>(params).entrySet())
				text.append('&').append(e.getKey()).append('=').append(e.getValue());
		}
		byte[] key = new String(secretKey).getBytes(StandardCharsets.UTF_8);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
			return Hex.encodeHexString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new STunnelException("hmac failed", e);
		}
	}

	/**
	 * Endpoints are "host:port" or URLs (ws, wss, http, https); wss and https mean TLS. A missing
	 * port is 443 with TLS, else 80.
	 */
	public static List<BackupAddress> fromEndpoints(List<String> endpoints) {
		List<BackupAddress> list = new ArrayList<>();
		for (String endpoint : endpoints) {
			String s = endpoint.trim();
			if (s.isEmpty())
				continue;
			URI uri = URI.create(s.contains("://") ? s : "ws://" + s);
			boolean ssl = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
			int port = uri.getPort() > 0 ? uri.getPort() : (ssl ? 443 : 80);
			list.add(new BackupAddress(uri.getHost(), port, ssl));
		}
		return list;
	}
}
