/*
 * Sends a POST to one fixed URL with HttpURLConnection and returns the reply decoded as UTF-8,
 * folding every IO failure and every status other than 200 into null. readAll drains and closes a
 * stream; UploadFileService uses it for photo files and for plain URL streams too.
 */
package com.dralenia.galleries;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One POST to one URL. Each call gives the reply body, or null when the request fails or the
 * status is not 200.
 */
public class MyHttp {

	private final String url;

	public MyHttp(String url) {
		this.url = url;
	}

	public String httpPost() {
		// An empty body still goes out as a POST, so the callers that use this form carry all
		// their parameters in the URL query.
		return httpPost(new byte[0]);
	}

	/** Posts data as the request body. */
	public String httpPost(byte[] data) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting may take up to 10 s and each read up to 30 s; a timeout is an IOException
			// and so gives null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				// disconnect runs on every path, including the early null returns and the
				// exception path.
				conn.disconnect();
			}
		}
	}

	/** Reads the stream to its end and closes it. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			// read returns -1 only at the end of the stream; each pass copies exactly n bytes, so
			// a short read is kept intact.
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}
}
