// Stand-in for the Unite servers (the NuSDK's init server, and the place for the module endpoints), on
// 127.0.0.1 with an ephemeral port. It reads requests as com.zenlelor.util.net.WebConnection sends them:
// plain GET or form POST, or the encrypted envelope (p, i, v, gid; v is AES/CBC of the query with the game
// key and the IV in the first 16 bytes of i), and keeps each request it read.
package com.zenlelor.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UniteServer extends LoopbackServer {

	/** The directory keys that the init server hands out, each pointing back at this server. */
	public static final String[] DIRECTORY_KEYS = { "AdBar", "AlertWindow", "LiveTuning", "ServerEvents", "WebShop",
			"ShopManifest", "ProcOffer", "RequestWallet", "PushNotification" };

	public final long gameId = 4242;
	public final String sessionId = UUID.randomUUID().toString();

	private final String gameKey;

	public UniteServer(String gameKey) throws IOException {
		this.gameKey = gameKey;
		handle("/init", new Endpoint() {
			public Response answer(Request request) throws JSONException {
				return init(request);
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

	/** An encrypted request stands for the query it decrypts to. */
	@Override
	protected String decode(String query) throws Exception {
		Map<String, String> params = parse(query);
		if ("4".equals(params.get("p")) && params.containsKey("i") && params.containsKey("v")) {
			return decrypt(params.get("i"), params.get("v"));
		}
		return query;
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
}
