// Stand-in for the ad configuration server of the ads library (https://config.adserver.example/nma/...), on
// 127.0.0.1. To /nma/Api/Response/protocol/2/store/{store}/appId/{app}/country/{country}/i/{device} it answers
// the configuration it holds for that app and store, encrypted as the library reads it: {"iv": 32 characters,
// "request": hex of AES/ECB of the configuration, the iv's characters as the key}, with a new iv each time.
package com.zenlelor.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class AdConfigServer extends LoopbackServer {
	private final Map<String, String> configurations = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	public AdConfigServer() throws IOException {
		handle("/nma/Api/Response/protocol/2/", request -> {
			String[] path = request.path.split("/");
			// "", nma, Api, Response, protocol, 2, store, S, appId, A, country, C, i, D
			if (path.length != 14 || !"store".equals(path[6]) || !"appId".equals(path[8])) {
				return new Response(400, "bad request");
			}
			String configuration;
			synchronized (configurations) {
				configuration = configurations.get(path[9] + "/" + path[7]);
			}
			if (configuration == null) {
				return new Response(404, "no configuration for " + path[9]);
			}
			StringBuilder iv = new StringBuilder();
			while (iv.length() < 32) {
				iv.append(Integer.toHexString(random.nextInt(16)));
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(iv.toString().getBytes(StandardCharsets.US_ASCII), "AES"));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(configuration.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return new Response(200, new JSONObject().put("iv", iv).put("request", hex).toString());
		});
	}

	/** Holds the configuration for the app in the store (its number, as the library sends it). */
	public void setConfiguration(String appId, int store, String configuration) {
		synchronized (configurations) {
			configurations.put(appId + "/" + store, configuration);
		}
	}
}
