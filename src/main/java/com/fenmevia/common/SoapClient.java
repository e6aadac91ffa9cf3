/*
 * Posts a request string over HTTP as UTF-8 XML, wrapping it in a SOAP 1.1 envelope first when
 * envelope is set. The whole reply is read as UTF-8 text. The two-argument send unwraps the SOAP
 * Body by default.
 */
package com.fenmevia.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Posts XML requests to the ID server, as SOAP 1.1 when envelope is set. Connection and HTTP
 * errors throw IOException.
 */
public class SoapClient {
	/**
	 * With DOTALL and a greedy group, the match runs from the first Body start tag to the last
	 * Body end tag, under any namespace prefix or none.
	 */
	private static final Pattern BODY = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>(.*)</(?:[\\w.-]+:)?Body>", Pattern.DOTALL);
	private boolean envelope;

	public SoapClient(boolean envelope) {
		this.envelope = envelope;
	}

	public String send(String request, String url) throws IOException {
		return send(request, url, true);
	}

	/**
	 * Returns the response text, or only what stands inside its SOAP Body when unwrap is set.
	 */
	public String send(String request, String url, boolean unwrap) throws IOException {
		if (envelope) {
			request = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ request + "</soap:Body></soap:Envelope>";
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			// Any status of 300 or above throws before the body is read, so callers get only 2xx
			// text.
			if (connection.getResponseCode() >= 300) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(response);
			}
			String text = response.toString(StandardCharsets.UTF_8.name());
			Matcher body = BODY.matcher(text);
			// Unwrapping applies only when a Body element is found. Otherwise, or when unwrap is
			// false, the full reply text is returned.
			if (unwrap && body.find()) {
				return body.group(1);
			}
			return text;
		} finally {
			// The connection is disconnected in finally, so it is released on success, on the
			// status error and on any I/O failure.
			connection.disconnect();
		}
	}
}
