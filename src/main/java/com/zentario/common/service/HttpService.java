package com.zentario.common.service;

import com.zentario.common.cert.SignUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Runs the HTTP requests of RequestContexts on one shared client.
 */
public class HttpService {

	public static final String SIGNATURE_HEADER = "Signature";

	private static final HttpService INSTANCE = new HttpService();

	private final CloseableHttpClient client = HttpClients.createSystem();

	private HttpService() {
	}

	public static HttpService getInstance() {
		return INSTANCE;
	}

	public ResponseContext execute(RequestContext context) throws IOException {
		return execute(new HttpServiceConfig(), context);
	}

	/**
	 * Sends the request and reads the whole response. The client params "http.connection.timeout"
	 * and "http.socket.timeout" of the context apply; the config's socket timeout, when set, wins.
	 */
	public ResponseContext execute(HttpServiceConfig config, RequestContext context) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : context.getParams().entrySet()) {
			params.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		HttpRequestBase request;
		byte[] content;
		if (context.getPayload() != null) {
			content = context.getPayload().getBytes(StandardCharsets.UTF_8);
		} else {
			content = SignUtil.getSignContent(context.getParams()).getBytes(StandardCharsets.UTF_8);
		}
		if (context.isPost()) {
			HttpPost post = new HttpPost(context.getUrl());
			if (context.getPayload() != null) {
				post.setEntity(new ByteArrayEntity(content));
			} else {
				post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
			}
			request = post;
		} else {
			try {
				request = new HttpGet(new URIBuilder(context.getUrl()).addParameters(params).build());
			} catch (Exception e) {
				throw new IOException("invalid url " + context.getUrl(), e);
			}
		}
		for (Map.Entry<String, String> header : context.getHeaders().entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
		if (context.getRequestSigner() != null) {
			request.setHeader(SIGNATURE_HEADER, context.getRequestSigner().sign(content));
		}
		RequestConfig.Builder requestConfig = RequestConfig.custom();
		Object connectTimeout = context.getHttpParams().get("http.connection.timeout");
		if (connectTimeout != null) {
			requestConfig.setConnectTimeout(Integer.parseInt(connectTimeout.toString()));
		}
		Object socketTimeout = context.getHttpParams().get("http.socket.timeout");
		if (config.getSocketTimeout() > 0) {
			socketTimeout = config.getSocketTimeout();
		}
		if (socketTimeout != null) {
			requestConfig.setSocketTimeout(Integer.parseInt(socketTimeout.toString()));
		}
		request.setConfig(requestConfig.build());

		try (CloseableHttpResponse response = client.execute(request)) {
			HttpEntity entity = response.getEntity();
			byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			int status = response.getStatusLine().getStatusCode();
			if (context.getResponseVerifier() != null && status >= 200 && status < 300) {
				Header signature = response.getFirstHeader(SIGNATURE_HEADER);
				context.getResponseVerifier().verify(body, signature == null ? null : signature.getValue());
			}
			return new ResponseContext(status, response.getStatusLine().toString(), body);
		}
	}
}
