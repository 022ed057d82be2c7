// Stands in for the integration server itself so that these services run here: it starts the
// package and answers HTTP.
package com.wm.app.b2b.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.net.HttpHeader;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POST /invoke/folder/service runs Service.doInvoke. A body of type application/x-values-xml is
 * the pipeline (and the answer is the output pipeline); any other body goes in as "xmldata" and
 * the answer is the XML of the output's retNode (or of its errorCode). Query fields are added.
 */
public class Server {
	private static final String TYPE = "application/x-values-xml";
	private static HttpServer http;
	private static ExecutorService pool;

	/** args: [port (default 5555)] [folder:service ...] invoked once at start. */
	public static void main(String[] args) {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
		for (int i = 1; i < args.length; i++) {
			int c = args[i].lastIndexOf(':');
			try {
				Service.doInvoke(args[i].substring(0, c), args[i].substring(c + 1), new Values());
			} catch (Throwable t) {
				System.err.println("Startup service " + args[i] + " failed: " + t);
				t.printStackTrace();
			}
		}
		System.out.println("Server listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
	}

	/** Starts the single instance on the loopback address; port 0 picks a free one. */
	public static synchronized int start(int port) {
		try {
			if (http == null) {
				http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				pool = Executors.newCachedThreadPool();
				http.setExecutor(pool);
				http.createContext("/", Server::handle);
				http.start();
			}
			return http.getAddress().getPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		pool.shutdownNow();
		http = null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String[] parts = path.startsWith("/invoke/") ? path.substring(8).split("/") : new String[0];
			if (!"POST".equals(ex.getRequestMethod()) || parts.length != 2) {
				send(ex, 200, "text/plain; charset=UTF-8", "mxIntegration server stand-in\n");
				return;
			}
			// No user or password is checked before the service runs, unlike the integration
			// server, which applies access control to invoked services.
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			boolean values = type != null && type.startsWith(TYPE);
			Values p = values ? new XMLCoder().decodeFromBytes(body) : new Values();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String f : query.split("&")) {
					int e = f.indexOf('=');
					String k = e < 0 ? f : f.substring(0, e);
					if (!k.isEmpty()) p.put(decode(k), e < 0 ? "" : decode(f.substring(e + 1)));
				}
			}
			if (!values && body.length > 0) p.put("xmldata", new String(body, StandardCharsets.UTF_8));
			HttpHeader h = new HttpHeader();
			Service.setHttpResponseHeader(h);
			try {
				Values out = Service.doInvoke(parts[0], parts[1], p);
				if (out == null) out = p;
				if (h.getResponseMessage() != null) ex.getResponseHeaders().set("X-Status-Message", h.getResponseMessage().replaceAll("[\\r\\n]+", " "));
				if (values) {
					send(ex, h.getResponseCode(), TYPE, new XMLCoder().encodeToBytes(out));
				} else {
					Values ret = out.getValues("retNode");
					if (ret == null) {
						ret = new Values();
						ret.put("errorCode", out.get("errorCode"));
					}
					Values doc = new Values();
					doc.put("boundNode", ret);
					send(ex, h.getResponseCode(), "text/xml; charset=UTF-8", Service.doInvoke("pub.web", "recordToDocument", doc).getString("xmldata"));
				}
			} catch (Throwable t) {
				ex.getResponseHeaders().remove("X-Status-Message");
				send(ex, 500, "text/plain; charset=UTF-8", t.toString());
			}
		} finally {
			Service.setHttpResponseHeader(null);
			ex.close();
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}
}
