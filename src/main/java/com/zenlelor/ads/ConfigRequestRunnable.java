/*
 * Fetches the ad placement configuration from a config server, unpacks it and hands it to NMALib.
 * run builds a URL from the store ordinal, app id, country and device id, then reads a JSON body.
 * When that body carries both "iv" and "request" fields, the payload is decrypted first; otherwise
 * the raw body itself is parsed. After parsing it triggers caching, saves the config locally and
 * posts initAllManagers to the main handler.
 */
package com.zenlelor.ads;

import com.zenlelor.ads.http.AdManagerHttpClient;

import org.json.JSONObject;

import java.util.Locale;

class ConfigRequestRunnable implements Runnable {
	private final AdManagerHttpClient client;

	ConfigRequestRunnable(final AdManagerHttpClient client) {
		this.client = client;
	}

	public void run() {
		// A missing UUID becomes "default" so the URL always has a device segment.
		String deviceID = Utils.getUUID(NMALib.getMainActivity());
		if (deviceID == null) {
			deviceID = "default";
		}

		// Build config API URL
		final String configRequestURL = String.format(Locale.US, System.getProperty(NMALib.CONFIG_URL_PROPERTY,
				"https://config.adserver.example") + "/nma/Api/Response/protocol/2/"
				+ "store/%d/%s/%s/%s/%s/i/%s", NMALib.s_Store.ordinal(), "appId",
				NMALib.s_sAppID, "country",
				NMALib.getCountryCode() != null ? NMALib.getCountryCode() : "USA", deviceID);

		// The base URL can be overridden through a system property, and the country falls back to
		// "USA". Example: store ordinal 1, app id "abc", country "FRA" gives
		// .../store/1/appId/abc/country/FRA/i/<deviceID>.
		NMALib.Log.d("NMALib", "API Call: " + configRequestURL);

		String rawData = null, encryptedData = null, IV = null;
		// Get server response
		try {
			// rawData stays null only when the request itself fails. A body that is not JSON, or
			// lacks "iv", still leaves rawData set with IV null, so it reaches the plain-parse
			// branch below.
			rawData = client.makeHttpRequest(configRequestURL);
			JSONObject body = new JSONObject(rawData);
			NMALib.Log.credentials("NMALib", "Raw data: ");
			NMALib.Log.credentials("NMALib", body.toString());
			IV = body.getString("iv");
			encryptedData = body.getString("request");
			NMALib.Log.credentials("NMALib", "IV : " + IV);
			NMALib.Log.credentials("NMALib", "Data: " + encryptedData);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (rawData == null) {
			NMALib.Log.e("NMALib",
					"No data could be obtained from server");
		} else {
			if (IV != null && encryptedData != null) {

				// Only the first 32 characters of the IV are used
				IV = IV.substring(0, 32);

				// The decrypted text replaces the envelope, so it is what gets parsed and saved
				// locally.
				rawData = NMALib.decryptAES(IV, encryptedData);

				NMALib.parseJSONData(rawData);
				NMALib.cacheInterstitials();
				NMALib.cacheMoreApps();
				NMALib.saveLocalPlacementConfig(rawData);
			} else {
				NMALib.parseJSONData(rawData);
				NMALib.cacheInterstitials();
				NMALib.cacheMoreApps();
				NMALib.saveLocalPlacementConfig(rawData);
			}

			// Managers are initialised on the handler's thread only after parsing and caching were
			// started; with no handler set this step is skipped.
			if (NMALib.s_mainHandler != null) {
				NMALib.s_mainHandler.post(new Runnable() {
					public void run() {
						NMALib.initAllManagers();
					}
				});
			}
		}
	}
}
