package com.zentario.common.service;

import java.util.Map;

/**
 * An HTTP request for HttpService: method, url, headers, form params or a payload, client params
 * such as "http.socket.timeout", and optionally a signer of the request and a verifier of the
 * response. The adders return the context so that calls chain.
 */
public interface RequestContext {

	RequestContext usingPost();

	RequestContext usingUrl(String url);

	RequestContext addPayload(String payload);

	RequestContext addHeader(String name, String value);

	RequestContext addParam(String name, String value);

	RequestContext addHttpParam(String name, Object value);

	RequestContext setRequestSigner(RequestSigner signer);

	RequestContext setResponseVerifier(ResponseVerifier verifier);

	boolean isPost();

	String getUrl();

	String getPayload();

	Map<String, String> getHeaders();

	Map<String, String> getParams();

	Map<String, Object> getHttpParams();

	RequestSigner getRequestSigner();

	ResponseVerifier getResponseVerifier();
}
