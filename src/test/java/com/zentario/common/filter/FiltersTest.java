package com.zentario.common.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.common.cert.SignUtil;
import com.zentario.common.service.impl.CipherHttpRequestSigner;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.DefaultCsrfToken;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

class FiltersTest {

	static HttpServletRequest request(String method, String uri, Map<String, String> headers, Map<String, String> params) {
		Map<String, Object> attrs = new HashMap<>();
		return (HttpServletRequest) Proxy.newProxyInstance(FiltersTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getRequestURI": case "getServletPath": return uri;
					case "getContextPath": return "";
					case "getHeader": return headers.get(a[0]);
					case "getParameter": return params.get(a[0]);
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getAttribute": return attrs.get(a[0]);
					case "setAttribute": return attrs.put((String) a[0], a[1]);
					case "removeAttribute": return attrs.remove(a[0]);
					case "getDispatcherType": return DispatcherType.REQUEST;
					default: return null;
					}
				});
	}

	/** A response whose sendError status and body writer land in out: [status, body]. */
	static HttpServletResponse response(Object[] out) {
		StringWriter body = new StringWriter();
		out[0] = 200;
		out[1] = body;
		return (HttpServletResponse) Proxy.newProxyInstance(FiltersTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "sendError": case "setStatus": out[0] = a[0]; return null;
					case "getWriter": return new PrintWriter(body, true);
					case "isCommitted": return false;
					default: return null;
					}
				});
	}

	/** true when the request got through the filter */
	static boolean passes(Filter filter, ServletRequest request, HttpServletResponse response) throws Exception {
		boolean[] reached = { false };
		filter.doFilter(request, response, (q, r) -> reached[0] = true);
		return reached[0];
	}

	public static class Mark implements Filter {
		String name;

		public void init(javax.servlet.FilterConfig config) {
			name = config.getInitParameter("name");
		}

		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			Object seen = req.getAttribute("seen");
			req.setAttribute("seen", seen == null ? name : seen + name);
			chain.doFilter(req, resp);
		}
	}

	// not a bean in the context: built from its class name
	public static class Other extends Mark {
	}

	@Test
	void filterChainProxy(@TempDir File dir) throws Exception {
		Files.write(new File(dir, "chain.xml").toPath(), ("<filter-chain>"
				+ "<filter id='spring' class='none.Such'><param name='name' value='a'/><include url='/**'/>"
				+ "<exclude url='/open/**'/></filter>"
				+ "<filter id='b' class='" + Other.class.getName() + "'><param name='name' value='b'/>"
				+ "<include url='/app/**'><param name='op' value='save'/><param name='debug'/></include></filter>"
				+ "</filter-chain>").getBytes(StandardCharsets.UTF_8));
		GenericWebApplicationContext spring = new GenericWebApplicationContext();
		spring.registerBean("spring", Mark.class);
		spring.refresh();
		ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getRealPath")
						? new File(dir, (String) a[0]).getPath()
						: WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals(a == null ? null : a[0]) ? spring : null);
		FilterChainProxy proxy = new FilterChainProxy();
		proxy.init(new VirtualFilterConfig(servletContext, "proxy", Collections.singletonMap("configuration", "chain.xml")));

		String[][] cases = { { "/app/x", "op=save", "ab" }, { "/app/x", "debug=", "ab" },
				{ "/app/x", "op=load", "a" }, { "/open/x", "op=save", "null" }, { "/other", "", "a" } };
		for (String[] c : cases) {
			Map<String, String> params = new HashMap<>();
			if (!c[1].isEmpty()) params.put(c[1].split("=")[0], c[1].split("=", 2)[1]);
			HttpServletRequest req = request("GET", c[0], Collections.emptyMap(), params);
			assertTrue(passes(proxy, req, response(new Object[2])));
			assertEquals(c[2], String.valueOf(req.getAttribute("seen")), String.join(" ", c));
		}
		proxy.destroy();
		spring.close();

		FilterChainProxy noConfig = new FilterChainProxy();
		assertThrows(ServletException.class,
				() -> noConfig.init(new VirtualFilterConfig(servletContext, "proxy", Collections.emptyMap())));
	}

	@Test
	void securityXsrfFilter() throws Exception {
		CsrfToken token = new DefaultCsrfToken("X-CSRF", "_csrf", "t0k");
		boolean[] stored = { false };
		SecurityXsrfFilter filter = new SecurityXsrfFilter(new CsrfTokenRepository() {
			public CsrfToken generateToken(HttpServletRequest r) { return token; }
			public void saveToken(CsrfToken t, HttpServletRequest r, HttpServletResponse s) { stored[0] = true; }
			public CsrfToken loadToken(HttpServletRequest r) { return stored[0] ? token : null; }
		});
		Map<String, String> none = Collections.emptyMap();
		Object[] out = new Object[2];
		assertFalse(passes(filter, request("POST", "/team/save", none, none), response(out)));
		assertEquals(403, out[0]);
		assertTrue(stored[0]);
		assertFalse(passes(filter, request("POST", "/team/save", Collections.singletonMap("X-CSRF", "bad"), none), response(out)));
		assertTrue(passes(filter, request("POST", "/team/save", Collections.singletonMap("X-CSRF", "t0k"), none), response(out)));
		assertTrue(passes(filter, request("POST", "/team/save", none, Collections.singletonMap("_csrf", "t0k")), response(out)));
		for (String exempt : new String[] { "/api/v1/x", "/doLogin", "/cli", "/license/info", "/messageCenter/getMessage" }) {
			assertTrue(passes(filter, request("POST", exempt, none, none), response(out)), exempt);
		}
		assertTrue(passes(filter, request("GET", "/team/save", none, none), response(out)));
	}

	@Test
	void signatureVerificationFilter() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		SignatureVerificationFilter filter = new SignatureVerificationFilter() {
			@Override
			protected PublicKey getPublicKeyForSigner(String signer) {
				return "node1".equals(signer) ? pair.getPublic() : null;
			}
		};
		Map<String, String> init = new LinkedHashMap<>();
		init.put("IgnoreUrls", "/open ; /health");
		init.put("IgnoreParams", "anon=1");
		filter.init(new VirtualFilterConfig(null, "sign", init));

		Map<String, String> params = new HashMap<>();
		params.put("a", "1");
		params.put("b", "x y");
		Map<String, String> headers = new HashMap<>();
		headers.put("Signer", "node1");
		headers.put("Signature", new CipherHttpRequestSigner(SignUtil.getEncryptCipher(pair.getPrivate()))
				.sign(SignUtil.getSignContent(params).getBytes(StandardCharsets.UTF_8)));
		HttpServletRequest signed = request("POST", "/ent/x", headers, params);
		assertTrue(passes(filter, signed, response(new Object[2])));
		assertEquals(Boolean.TRUE, signed.getAttribute(SignatureVerificationFilter.REQUEST_SIGNED));

		Object[] out = new Object[2];
		params.put("a", "2");
		assertFalse(passes(filter, request("POST", "/ent/x", headers, params), response(out)));
		assertTrue(out[1].toString().contains("\"signatureError\":true"), out[1].toString());
		headers.put("Signer", "node2");
		assertFalse(passes(filter, request("POST", "/ent/x", headers, params), response(out)));
		assertTrue(out[1].toString().contains("Signature required."), out[1].toString());

		assertTrue(passes(filter, request("POST", "/health", headers, params), response(out)));
		params.put("anon", "1");
		assertTrue(passes(filter, request("POST", "/ent/x", headers, params), response(out)));
	}
}
