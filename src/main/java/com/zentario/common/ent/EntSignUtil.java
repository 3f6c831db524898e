/*
 * Signs and verifies HTTP requests with a keyed hash of a timestamp and the request path, using
 * the product key. generateSign yields the two ent-sign headers for an outgoing URL; checkSign
 * recomputes the hash from an incoming request and compares both sides lower-cased with
 * MessageDigest.isEqual. The sender's url.getPath() must equal the receiver's getRequestURI() for
 * a signature to pass.
 */
package com.zentario.common.ent;

import com.zentario.common.crypto.DesCipher;
import com.zentario.common.util.HMACUtil;
import com.zentario.common.util.SpringContextUtil;
import com.zentario.common.util.StringUtil;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class EntSignUtil {

	public static boolean checkSign(HttpServletRequest request) {
		return checkSign(request, getProductKey());
	}

	public static boolean checkSign(HttpServletRequest request, String productKey){
		String timestamp =  request.getHeader("ent-sign-timestamp");
		String target = request.getRequestURI();
		String authen = request.getHeader("ent-sign-authentication");
		// Missing headers, or a timestamp that HMACUtil.isFreshTimestamp rejects, fail before any
		// hashing.
		if(StringUtil.isAnyEmpty(timestamp, authen) || !HMACUtil.isFreshTimestamp(timestamp)){
			return false;
		}
		// Message is timestamp, hyphen, path; for example timestamp 123 and path /a give '123-/a'.
		String expected = HMACUtil.md5(timestamp + "-" + target, productKey);
		// A null hash counts as a failed check rather than throwing.
		if (expected == null) {
			return false;
		}
		return MessageDigest.isEqual(authen.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
				expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
	}

	public static Map<String,String> generateSign(URL url) {
		return generateSign(url, getProductKey());
	}

	public static Map<String,String> generateSign(URL url, String productKey) {
		Map<String,String> headers = new HashMap<>();
		String target = url.getPath();
		// Current time in milliseconds, as a decimal string.
		String timestamp = String.valueOf(System.currentTimeMillis());
		headers.put("ent-sign-timestamp", timestamp);
		headers.put("ent-sign-authentication", HMACUtil.md5(timestamp + "-" + target, productKey));
		return headers;
	}



	/**
	 * Prefers ProductConfigService from the Spring context; without it, reads the product.key
	 * system property, decrypts a {des}-prefixed value and throws IllegalStateException when the
	 * key is unset. Unlike DefaultPasswordProvider, nothing is cached, so each call repeats the
	 * lookup.
	 */
	public static String getProductKey()  {
		ProductConfigService configService = SpringContextUtil.getBean(ProductConfigService.class);
		if (configService != null) {
			return configService.getProductKey();
		} else {
			String productKeyCripted = System.getProperty("product.key");
			if (productKeyCripted != null && productKeyCripted.startsWith("{des}")) {
				productKeyCripted = DesCipher.decrypt(productKeyCripted.substring(5));
			}
			if (productKeyCripted == null) {
				throw new IllegalStateException("can not found product.key");
			}
			return productKeyCripted;
		}
	}

}
