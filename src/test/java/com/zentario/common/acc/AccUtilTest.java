package com.zentario.common.acc;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.common.ent.AccConfig;
import com.zentario.standin.acc.AccServerStandIn;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class AccUtilTest {

	@Test
	void loginAgainstStandIn() throws Exception {
		AccServerStandIn standIn = new AccServerStandIn();
		standIn.addAccount("alice", "pw1");
		standIn.start(0);
		try {
			AccConfig config = new AccConfig();
			config.setLoginServerUrl(standIn.getLoginUrl());
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class },
					(p, m, a) -> m.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
			assertEquals("0", AccUtil.requestLogin(config, request, "alice", "pw1").getCode());
			String wrong = AccUtil.requestLogin(config, request, "alice", "bad").getCode();
			assertEquals("您输入的密码不正确", AccUtil.getLoginErrorFromCode(wrong));
			assertEquals("2", AccUtil.requestLogin(config, request, "bob", "pw1").getCode());

			// the stand-in only answers password checks
			assertThrows(IOException.class, () -> AccUtil.requestAcc(standIn.getLoginUrl(),
					AccRequest.createSmsRequest("alice", "1234", "u"), 1));
		} finally {
			standIn.stop();
		}
	}

	@Test
	void ssoAuthenticator() {
		AccConfig config = new AccConfig();
		config.setAppId("app1");
		config.setAppSecret("0123456789abcdef0123456789abcdef0123456789abcdef");
		Map<String, String> p = AccUtil.getSsoParameters(config, "http://portal/back");
		assertTrue(AccUtil.validateSsoParameter("app1", config.getAppSecret(), p.get("TimeStamp"), "http://portal/back",
				p.get("Authenticator")));
		assertFalse(AccUtil.validateSsoParameter("app1", config.getAppSecret(), p.get("TimeStamp"), "http://evil/back",
				p.get("Authenticator")));
		assertThrows(RuntimeException.class, () -> AccUtil.getRequestAuthenticator("app1", "abcd", "t", "r"));
	}
}
