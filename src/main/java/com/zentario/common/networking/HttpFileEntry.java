package com.zentario.common.networking;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The answer to a GET of a file: status and, for a 2xx answer, the body stream. close ends the
 * connection.
 */
public class HttpFileEntry implements Closeable {
	private final HttpURLConnection connection;
	private final int httpCode;
	private final String statusLine;
	private final InputStream inputStream;

	HttpFileEntry(HttpURLConnection connection) throws IOException {
		this.connection = connection;
		this.httpCode = connection.getResponseCode();
		this.statusLine = connection.getHeaderField(0);
		this.inputStream = httpCode >= 200 && httpCode < 300 ? connection.getInputStream() : null;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getStatusLine() {
		return statusLine;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public void close() throws IOException {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
