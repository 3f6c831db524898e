package com.zentario.common.networking;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpDownloadUtil {

	private HttpDownloadUtil() {
	}

	/**
	 * GETs url, through the proxy of proxyConfig when it is not null, sending the headers given.
	 * The timeouts are in milliseconds.
	 */
	public static HttpFileEntry getHttpFileEntry(URL url, ProxyConfig proxyConfig, int connectTimeout, int readTimeout,
			Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) (proxyConfig != null ? url.openConnection(proxyConfig.getProxy())
				: url.openConnection());
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		try {
			return new HttpFileEntry(conn);
		} catch (IOException e) {
			conn.disconnect();
			throw e;
		}
	}
}
