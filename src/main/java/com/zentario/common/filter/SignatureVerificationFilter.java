/*
 * Checks that a request's parameters are signed. The Signer and Signature headers name a signer
 * and carry a signature; the signer's public key is resolved and the parameter map is verified
 * against it. With forceRequestSign set, which is the default, an unsigned, unverifiable or
 * rejected request gets a JSON error and goes no further. Otherwise the outcome is recorded in the
 * request.signed and request.signer attributes and the request continues. init reads the switch
 * and the URL and parameter exemptions from init parameters, and subclasses can override the
 * protected hooks.
 */
package com.zentario.common.filter;

import com.zentario.common.cert.CertException;
import com.zentario.common.cert.CertLoader;
import com.zentario.common.cert.SignUtil;
import com.zentario.common.util.StringUtil;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SignatureVerificationFilter implements Filter {
	private static final Logger log = LoggerFactory.getLogger(SignatureVerificationFilter.class);
	
	public static final String SIGNATURE_HEADER = "Signature";
	public static final String SIGNER_HEADER = "Signer";

	public static final String REQUEST_SIGNER = "request.signer";
	public static final String REQUEST_SIGNED = "request.signed";

	protected boolean forceRequestSign = true;
	
	private List<String> ignoreUrls = new ArrayList<String>();
	private List<ParamEntry> ignoreParams = new ArrayList<ParamEntry>();
	
	private boolean enabled = true;

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		// setEnabled(false) bypasses every check and sets no attributes.
		if (!enabled) {
			chain.doFilter(req, resp);
			return;
		}
		
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		boolean signed = false;
		String signer = null;

		if (shouldVerfiyRequestSign(request)) {
			try {
				signer = request.getHeader(SIGNER_HEADER);
				String signature = request.getHeader(SIGNATURE_HEADER);
				// Both headers are required; with either one missing, signed stays false and the
				// forced-mode check below rejects the request.
				if (signer != null && signature != null) {
					signed = verifySignature(request, signer, signature);
				}
			} catch (Exception e) {
				log.warn("Verify signature failed: " + e.getMessage());
				if (log.isDebugEnabled()) {
					log.debug("Verify signature failed: " + e.getMessage(), e);
				}
				// Outside forced mode, a failed verification is only logged and the request
				// continues as unsigned.
				if (forceRequestSign) {
					responseSignatureError(request, response, "Verify signature failed.", e);
					return;
				}
			}

			if (!signed && forceRequestSign) {
				responseSignatureError(request, response, "Signature required.", null);
				return;
			}

			// The signer check runs only for a verified signature, and a rejection downgrades the
			// request to unsigned.
			if (signed && !verifySigner(request, signer)) {
				signed = false;
				if (forceRequestSign) {
					responseSignatureError(request, response, "Signer not valid.", null);
					return;
				}
			}

			// Set only for requests that went through verification, so exempt requests carry
			// neither attribute. signer holds the header value even when signed is false.
			request.setAttribute(REQUEST_SIGNED, new Boolean(signed));
			request.setAttribute(REQUEST_SIGNER, signer);
		}
		
		chain.doFilter(request, response);
	}

	protected boolean verifySignature(HttpServletRequest request, String signer, String signature)
			throws CertException {
		boolean signed = false;

		Map<String, Object> source = getRequestParams(request);
		
		if (log.isTraceEnabled()) {
			log.trace("verify signature..\nparams: {}\nsignature: {}\nsigner: {}", source, signature, signer);
		}

		// A null key means the signer is unknown, which counts as unsigned rather than as an
		// error.
		PublicKey publicKey = getPublicKeyForSigner(signer);
		if (publicKey == null) {
			log.debug("Signer not found: " + signer);
			return false;
		}

		// signed becomes true whenever this call returns without throwing.
		SignUtil.verify(source, signature, publicKey);
		signed = true;

		return signed;
	}
	
	protected boolean shouldVerfiyRequestSign(HttpServletRequest request) {
		String requestURI = request.getRequestURI();
		// Compared as an exact string against the context-relative URI, with no wildcard matching:
		// "/app/ping" under context "/app" gives "/ping".
		requestURI = requestURI.substring(request.getContextPath().length());
		
		if (ignoreUrls.contains(requestURI)) {
			return false;
		}
		
		// Any one entry whose value equals the request's parameter value skips verification.
		for (ParamEntry entry : ignoreParams) {
			if (StringUtil.equals(entry.getValue(), request.getParameter(entry.getName()))) {
				return false;
			}
		}
		
		return true;
	}

	protected boolean verifySigner(HttpServletRequest request, String signer) {
		return true; // always true
	}

	protected PublicKey getPublicKeyForSigner(String signer) throws CertException {
		return CertLoader.getInstance().getTrustCertStorage().getDefaultPublicKeyResolver().resolver(signer);
	}

	protected void responseSignatureError(HttpServletRequest request, HttpServletResponse response, String message, Exception e) throws IOException {
		JsonObject result = new JsonObject();
		// The body is {"status":false,"signatureError":true,"message":...}.
		result.addProperty("status", false); //$NON-NLS-1$
		result.addProperty("signatureError", true); //$NON-NLS-1$
		result.addProperty("message", message); //$NON-NLS-1$
		response.getWriter().write(result.toString());
	}

	/**
	 * Holds the first value of each parameter name; this map is what the signature covers.
	 */
	protected Map<String, Object> getRequestParams(HttpServletRequest request) {
		Map<String, Object> params = new HashMap<String, Object>();

		Enumeration keys = request.getParameterNames();
		String key;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			params.put(key, request.getParameter(key));
		}
		return params;
	}

	@Override
	public void init(javax.servlet.FilterConfig config) throws ServletException {
		String paramValue = config.getInitParameter("ForceRequestSign"); //$NON-NLS-1$
		if (!StringUtil.isEmpty(paramValue)) {
			forceRequestSign = Boolean.parseBoolean(paramValue);
		}
		
		paramValue = config.getInitParameter("IgnoreUrls"); //$NON-NLS-1$
		if (!StringUtil.isEmpty(paramValue)) {
			// Semicolon-separated, trimmed, with blanks dropped: " /a ; ;/b" gives "/a" and "/b".
			String[] items = paramValue.split(";"); //$NON-NLS-1$
			for (String value : items) {
				value = value.trim();
				if (!StringUtil.isEmpty(value))
					ignoreUrls.add(value);
			}
		}
		
		paramValue = config.getInitParameter("IgnoreParams"); //$NON-NLS-1$
		if (!StringUtil.isEmpty(paramValue)) {
			String[] items = paramValue.split(";"); //$NON-NLS-1$
			for (String value : items) {
				value = value.trim();
				if (!StringUtil.isEmpty(value)) {
					// Each item must have the form name=value; "mode=test;debug=1" yields two
					// entries.
					String[] pairs = value.split("="); //$NON-NLS-1$
					ignoreParams.add(new ParamEntry(pairs[0], pairs[1]));
				}
			}
		}
	}

	@Override
	public void destroy() {
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
