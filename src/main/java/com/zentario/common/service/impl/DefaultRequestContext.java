package com.zentario.common.service.impl;

import com.zentario.common.service.RequestContext;
import com.zentario.common.service.RequestSigner;
import com.zentario.common.service.ResponseVerifier;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET until usingPost is called.
 */
public class DefaultRequestContext implements RequestContext {
	private boolean post;
	private String url;
	private String payload;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, Object> httpParams = new LinkedHashMap<String, Object>();
	private RequestSigner requestSigner;
	private ResponseVerifier responseVerifier;

	@Override
	public DefaultRequestContext usingPost() {
		this.post = true;
		return this;
	}

	@Override
	public DefaultRequestContext usingUrl(String url) {
		this.url = url;
		return this;
	}

	@Override
	public DefaultRequestContext addPayload(String payload) {
		this.payload = payload;
		return this;
	}

	@Override
	public DefaultRequestContext addHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}

	@Override
	public DefaultRequestContext addParam(String name, String value) {
		params.put(name, value);
		return this;
	}

	@Override
	public DefaultRequestContext addHttpParam(String name, Object value) {
		httpParams.put(name, value);
		return this;
	}

	@Override
	public DefaultRequestContext setRequestSigner(RequestSigner signer) {
		this.requestSigner = signer;
		return this;
	}

	@Override
	public DefaultRequestContext setResponseVerifier(ResponseVerifier verifier) {
		this.responseVerifier = verifier;
		return this;
	}

	@Override
	public boolean isPost() {
		return post;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getPayload() {
		return payload;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public Map<String, Object> getHttpParams() {
		return httpParams;
	}

	@Override
	public RequestSigner getRequestSigner() {
		return requestSigner;
	}

	@Override
	public ResponseVerifier getResponseVerifier() {
		return responseVerifier;
	}
}
