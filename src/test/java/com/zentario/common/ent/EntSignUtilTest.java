package com.zentario.common.ent;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.common.crypto.DesCipher;
import com.zentario.common.util.HMACUtil;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class EntSignUtilTest {

	private static HttpServletRequest request(String uri, Map<String, String> headers) {
		return (HttpServletRequest) Proxy.newProxyInstance(EntSignUtilTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getRequestURI") ? uri
						: m.getName().equals("getHeader") ? headers.get(a[0]) : null);
	}

	@Test
	void signAndCheck() throws Exception {
		String old = System.getProperty("product.key");
		System.setProperty("product.key", "{des}" + DesCipher.encrypt("node-key"));
		try {
			Map<String, String> headers = EntSignUtil.generateSign(new URL("http://127.0.0.1:1/ent/sync?x=1"));
			assertTrue(EntSignUtil.checkSign(request("/ent/sync", headers)));

			assertFalse(EntSignUtil.checkSign(request("/ent/other", headers)));
			assertFalse(EntSignUtil.checkSign(request("/ent/sync", headers), "other-key"));
			// a signature made an hour ago is no longer accepted
			String hourAgo = String.valueOf(System.currentTimeMillis() - 3600_000L);
			assertFalse(EntSignUtil.checkSign(request("/ent/sync", Map.of("ent-sign-timestamp", hourAgo,
					"ent-sign-authentication", HMACUtil.md5(hourAgo + "-/ent/sync", "node-key")))));
			headers.put("ent-sign-timestamp", "1" + headers.get("ent-sign-timestamp"));
			assertFalse(EntSignUtil.checkSign(request("/ent/sync", headers)));
			headers.remove("ent-sign-authentication");
			assertFalse(EntSignUtil.checkSign(request("/ent/sync", headers)));
		} finally {
			if (old == null) System.clearProperty("product.key"); else System.setProperty("product.key", old);
		}
	}
}
