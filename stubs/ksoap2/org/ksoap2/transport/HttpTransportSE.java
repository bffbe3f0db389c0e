/*
 * Replacement for ksoap2's org.ksoap2.transport.HttpTransportSE, which no registry here serves:
 * only what the app calls, written from those calls.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Posts a SOAP 1.1 envelope over HTTP to one URL and reads the answer into it. */
public class HttpTransportSE {
	private final String url;
	/** true: the request and the answer are printed */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** Throws on a SOAP fault or on an answer other than 200. */
	public void call(String soapAction, SoapSerializationEnvelope envelope)
			throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : "\"" + soapAction + "\"");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream body = in) {
				byte[] buffer = new byte[4096];
				for (int n; (n = body.read(buffer)) > 0;) {
					answer.write(buffer, 0, n);
				}
			}
		}
		String text = answer.toString("UTF-8");
		// With debug set, this stub prints the request and the answer to standard output, whereas
		// ksoap2 keeps them in its requestDump and responseDump fields.
		if (debug) {
			System.out.println("SOAP request: " + new String(request, "UTF-8"));
			System.out.println("SOAP answer " + status + ": " + text);
		}
		String fault = text.isEmpty() ? null : envelope.parse(text);
		if (fault != null) {
			throw new IOException(fault);
		}
		if (status != 200) {
			throw new IOException("HTTP " + status + " from " + url);
		}
	}
}
