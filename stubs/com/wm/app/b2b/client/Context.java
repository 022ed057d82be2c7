// Stands in for the integration server's API so that these services run here.
package com.wm.app.b2b.client;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** Invokes services on a Server over HTTP, the pipeline travelling in the XMLCoder form. */
public class Context {
	private static final String TYPE = "application/x-values-xml";
	private String host;

	public Context() {
	}

	/** Checks that http://host/ answers (any status) and remembers host. */
	public void connect(String host, String user, String password) throws ServiceException {
		// In this stub the user and password are never sent; only the host is checked. The real
		// client logs in with these credentials when it connects.
		try {
			HttpURLConnection c = open("http://" + host + "/");
			c.getResponseCode();
			c.disconnect();
		} catch (Exception e) {
			throw new ServiceException("Cannot connect to " + host + ": " + e, e);
		}
		this.host = host;
	}

	public Values invoke(String folder, String service, Values pipeline) throws ServiceException {
		if (host == null) throw new ServiceException("Not connected");
		String name = folder + ":" + service;
		try {
			HttpURLConnection c = open("http://" + host + "/invoke/" + folder + "/" + service);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", TYPE);
			try (OutputStream out = c.getOutputStream()) {
				new XMLCoder().encode(out, pipeline);
			}
			int code = c.getResponseCode();
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] body = in == null ? new byte[0] : in.readAllBytes();
			String type = c.getContentType();
			if (type != null && type.startsWith(TYPE)) {
				try {
					return new XMLCoder().decodeFromBytes(body);
				} catch (IOException e) {
					// reported below
				}
			}
			throw new ServiceException("No pipeline from " + name + " (HTTP " + code + "): " + new String(body, StandardCharsets.UTF_8));
		} catch (IOException | IllegalArgumentException e) {
			throw new ServiceException("Invoking " + name + " on " + host + " failed: " + e, e);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		return (HttpURLConnection) URI.create(url).toURL().openConnection();
	}
}
