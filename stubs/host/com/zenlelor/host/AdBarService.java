// Stand-in for the Unite AdBar endpoint (SDR[AdBar]): answers the ad list request (ca=0&json=1) with the ads it
// holds, as the JSON array the AdBar reads (adid, html, timeout).
package com.zenlelor.host;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdBarService {
	private final JSONArray ads = new JSONArray();

	public AdBarService(UniteServer server) {
		server.handle("/AdBar", request -> {
			if (!"0".equals(request.params.get("ca")) || !"1".equals(request.params.get("json"))) {
				return new UniteServer.Response(400, "{\"error\":\"not an ad list request\"}");
			}
			synchronized (ads) {
				return new UniteServer.Response(200, ads.toString());
			}
		});
	}

	/** Adds an ad: adid 3 is AdMob, 4 to 99 Tapjoy, 100 and over an HTML ad. */
	public void add(int adid, String html, int timeoutSeconds) throws Exception {
		synchronized (ads) {
			ads.put(new JSONObject().put("adid", String.valueOf(adid)).put("html", html).put("timeout",
					String.valueOf(timeoutSeconds)));
		}
	}
}
