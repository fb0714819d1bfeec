/*
 * Sends one form-encoded POST and returns the whole reply as UTF-8 text. The body is built from
 * the map, written to the connection, and the status is checked before the reply stream is read.
 */
package com.velsalio.ecardkeyc.libs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient {
	/**
	 * Posts para as a UTF-8 form to url and returns the reply body. Throws when the connection
	 * fails or the reply is not 200.
	 */
	public static String postFromHttpClient(String url, Map<String, String> para) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : para.entrySet()) {
			// The separator goes before every pair except the first, so an empty map sends an
			// empty body.
			if (form.length() > 0) {
				form.append('&');
			}
			// A null value is sent as an empty field: {a=null} becomes "a=".
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			// Any status other than 200 ends here as an IOException carrying the code, including
			// other 2xx codes such as 204.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs on success and on every throw, so the connection is released either way.
			conn.disconnect();
		}
	}
}
