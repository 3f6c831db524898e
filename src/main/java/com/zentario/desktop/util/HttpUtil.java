/*
 * Sends HTTP GET and POST requests through Apache HttpClient over one static pooled connection
 * manager that handles plain http and TLS https. The static block builds the TLS socket factory
 * and the pool once; createClient wraps them in a client that shares the pool, and post uses such
 * a client on each call. Responses come back unread, and dumpResponse renders one as text for
 * logging.
 */
package com.zentario.desktop.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections.MapUtils;
import org.apache.http.Consts;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	private static final String HTTP_SCHEME = "http";
	private static final String HTTPS_SCHEME = "https";
	private static SSLConnectionSocketFactory sslSocketFactory = null;
	private static PoolingHttpClientConnectionManager connectionManager = null;
	private static SSLContextBuilder sslContextBuilder = null;
	private static CloseableHttpClient httpClient;
	static {
		try {
			sslContextBuilder = new SSLContextBuilder();
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source select the JDK defaults, so
			// servers are checked against the default trust store.
			sslContext.init(null, null, null);
			// Only TLS 1.0 to 1.2 are offered, and host names are checked with the library's
			// default verifier.
			sslSocketFactory = new SSLConnectionSocketFactory(sslContext, new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }, null,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create().register(HTTP_SCHEME, new PlainConnectionSocketFactory())
					.register(HTTPS_SCHEME, sslSocketFactory).build();
			connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
			// At most 200 connections are open across all routes together.
			connectionManager.setMaxTotal(200);

		} catch (Exception e) {
			// Any failure is printed and leaves the later static fields null.
			e.printStackTrace();
		}
	}


	public static HttpResponse post(HttpClient httpClient, HttpClientContext context, String url, Map<String, String> headers, Map<String, String> params, HttpEntity entity) throws Exception {
		String charset = "";
		try {
			// The httpClient argument is replaced by a fresh client on the shared pool, whereas
			// get uses the caller's client as given.
			httpClient = createClient();
			HttpPost httpPost = new HttpPost(url);
			if (MapUtils.isNotEmpty(headers)) {
				for (Map.Entry<String, String> head : headers.entrySet()) {
					httpPost.addHeader(head.getKey(), head.getValue());
				}
			}
			if (MapUtils.isNotEmpty(params)) {
				List<NameValuePair> nvps = new ArrayList<>();
				for (Map.Entry<String, String> param : params.entrySet()) {
					nvps.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				}
				HttpEntity formEntity = new UrlEncodedFormEntity(nvps, Consts.UTF_8);
				httpPost.setEntity(formEntity);
			}
			// A non-null entity replaces the form body built from params, so params are sent only
			// when entity is null.
			if (entity != null) {
				httpPost.setEntity(entity);
			}
			// The entity comes back unconsumed; with a pooling manager the connection returns to
			// the pool only after the caller consumes or closes it.
			return httpClient.execute(httpPost, context);
		} catch (Exception e) {
			throw e;
		}
	}

	public static HttpResponse get(HttpClient httpClient, HttpClientContext context, String url, Map<String, String> headers) throws Exception {
		String charset = "";
		try {
			HttpGet httpGet = new HttpGet(url);
			if (MapUtils.isNotEmpty(headers)) {
				for (Map.Entry<String, String> head : headers.entrySet()) {
					httpGet.addHeader(head.getKey(), head.getValue());
				}
			}
			return httpClient.execute(httpGet, context);
		} catch (Exception e) {
			throw e;
		}
	}

	public static CloseableHttpClient createClient() throws Exception {
		// Sharing the connection manager means closing this client leaves the pool open for other
		// clients.
		return HttpClients.custom().setSSLSocketFactory(sslSocketFactory).setConnectionManager(connectionManager).setConnectionManagerShared(true).build();
	}

	public static String dumpResponse(HttpResponse resp) throws ParseException, IOException {
		StringBuilder response = new StringBuilder();
		HttpEntity entity = resp.getEntity();
		response.append("status:" + resp.getStatusLine());
		response.append("headers:");
		HeaderIterator iterator = resp.headerIterator();
		while (iterator.hasNext()) {
			response.append("\t" + iterator.next());
		}

		if (entity != null) {
			// EntityUtils.toString reads the whole body, so a non-repeatable entity cannot be read
			// again afterwards.
			String result = EntityUtils.toString(entity);
			response.append("response length:" + result.length());
			// Only CRLF pairs are removed; lone newlines stay.
			response.append("response content:" + result.replace("\r\n", ""));
		}

		return response.toString();
	}

}
