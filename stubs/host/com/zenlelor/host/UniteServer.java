// Stand-in for the Unite servers (the NuSDK's init server, and the place for the module endpoints), on
// 127.0.0.1 with an ephemeral port. It reads requests as com.zenlelor.util.net.WebConnection sends them:
// plain GET or form POST, or the encrypted envelope (p, i, v, gid; v is AES/CBC of the query with the game
// key and the IV in the first 16 bytes of i), and keeps each request it read.
package com.zenlelor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UniteServer {

	/** A request as the server read it: the query is the decrypted one for encrypted requests. */
	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, String> params;
		public final Map<String, List<String>> headers;

		Request(String method, String path, String query, Map<String, List<String>> headers) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.params = parse(query);
			this.headers = headers;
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

	/** A module endpoint. */
	public interface Endpoint {
		Response answer(Request request) throws Exception;
	}

	/** The directory keys that the init server hands out, each pointing back at this server. */
	public static final String[] DIRECTORY_KEYS = { "AdBar", "AlertWindow", "LiveTuning", "ServerEvents", "WebShop",
			"ShopManifest", "ProcOffer", "RequestWallet", "PushNotification" };

	public final long gameId = 4242;
	public final String sessionId = UUID.randomUUID().toString();

	private final String gameKey;
	private final HttpServer server;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	public UniteServer(String gameKey) throws IOException {
		this.gameKey = gameKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		handle("/init", new Endpoint() {
			public Response answer(Request request) throws JSONException {
				return init(request);
			}
		});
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

	/** Adds a module endpoint at the path. */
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

	private Response init(Request request) throws JSONException {
		if (!"UNITE.INIT".equals(request.params.get("type"))) {
			return new Response(400, "{\"error\":\"not an init request\"}");
		}
		JSONObject directory = new JSONObject();
		for (String key : DIRECTORY_KEYS) {
			directory.put(key, url("/" + key));
		}
		JSONObject body = new JSONObject();
		body.put("game_id", gameId);
		body.put("servers", directory);
		body.put("admob_id", "stand-in-admob-unit");
		body.put("test_mode", true);
		Response response = new Response(200, body.toString());
		response.headers.put("Set-Cookie", "UNITE_SESSID_" + gameId + "=" + sessionId + "; Path=/");
		return response;
	}

	private Request read(HttpExchange exchange) throws Exception {
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			query = readBody(exchange.getRequestBody());
		}
		Map<String, String> params = parse(query);
		if ("4".equals(params.get("p")) && params.containsKey("i") && params.containsKey("v")) {
			query = decrypt(params.get("i"), params.get("v"));
		}
		return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query,
				exchange.getRequestHeaders());
	}

	private String decrypt(String ivHex, String encryptedHex) throws Exception {
		byte[] iv = new byte[16];
		System.arraycopy(hex(ivHex), 0, iv, 0, 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(iv));
		String plain = new String(cipher.doFinal(hex(encryptedHex)), StandardCharsets.UTF_8);
		return plain.startsWith("&") ? plain.substring(1) : plain;
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static Map<String, String> parse(String query) {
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
}
