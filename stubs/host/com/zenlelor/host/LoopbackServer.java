// The plumbing of the stand-in servers: an HTTP server on 127.0.0.1 with an ephemeral port, whose endpoints
// answer from the request they read (the query, or a POST's form body, as decode() reads it) and which keeps
// each request it read.
package com.zenlelor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoopbackServer {

	/** A request as the server read it: the query is the decoded one. */
	public static class Request {
		public final String path;
		public final String query;
		public final Map<String, String> params;

		Request(String path, String query) {
			this.path = path;
			this.query = query;
			this.params = parse(query);
		}
	}

	/** An answer: status, body (text or bytes) and extra headers. */
	public static class Response {
		public final int status;
		public final String body;
		public final byte[] data;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(int status, String body) {
			this.status = status;
			this.body = body;
			this.data = body.getBytes(StandardCharsets.UTF_8);
		}

		public Response(int status, byte[] data, String contentType) {
			this.status = status;
			this.body = "";
			this.data = data;
			headers.put("Content-Type", contentType);
		}
	}

	/** An endpoint. */
	public interface Endpoint {
		Response answer(Request request) throws Exception;
	}

	private final HttpServer server;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	public LoopbackServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an endpoint at the path. */
	public void handle(String path, final Endpoint endpoint) {
		server.createContext(path, exchange -> {
			Response response;
			try {
				Request request = read(exchange);
				requests.add(request);
				response = endpoint.answer(request);
			} catch (Exception e) {
				response = new Response(500, e.toString());
			}
			byte[] body = response.data;
			for (Map.Entry<String, String> header : response.headers.entrySet()) {
				exchange.getResponseHeaders().add(header.getKey(), header.getValue());
			}
			exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/** The query that a request's query or form body stands for: itself, unless a server reads it otherwise. */
	protected String decode(String query) throws Exception {
		return query;
	}

	private Request read(HttpExchange exchange) throws Exception {
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			query = readBody(exchange.getRequestBody());
		}
		return new Request(exchange.getRequestURI().getPath(), decode(query));
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception e) {
				params.put(key, value);
			}
		}
		return params;
	}

	/** The MD5 of the text, in hex: the signature the stand-ins check. */
	static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, md.digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
