// Stand-in for the Unite AlertWindow endpoint (SDR[AlertWindow]): answers an alert request (awid, marketID) with
// the alerts it holds for that entry point and market, and an interstitial request (type=4 AdMob, type=5
// featured apps) with its interstitial list of that type. It also serves the MNG list's images under /images/,
// each a small PNG whose colour comes from its name.
package com.zenlelor.host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertWindowService {
	private static class Alert {
		final int entryPoint;
		final int marketId;
		final JSONObject body;

		Alert(int entryPoint, int marketId, JSONObject body) {
			this.entryPoint = entryPoint;
			this.marketId = marketId;
			this.body = body;
		}
	}

	private final UniteServer server;
	private final List<Alert> alerts = new ArrayList<Alert>();
	private final JSONArray featuredApps = new JSONArray();
	private final JSONArray adMobInterstitials = new JSONArray();

	public AlertWindowService(UniteServer server) {
		this.server = server;
		server.handle("/AlertWindow", request -> {
			String type = request.params.get("type");
			if (type != null) {
				return new UniteServer.Response(200, interstitials(Integer.parseInt(type)).toString());
			}
			if (!request.params.containsKey("awid")) {
				return new UniteServer.Response(400, "{\"error\":\"no entry point\"}");
			}
			int entryPoint = Integer.parseInt(request.params.get("awid"));
			String market = request.params.get("marketID");
			JSONArray answer = new JSONArray();
			synchronized (alerts) {
				for (Alert alert : alerts) {
					if (alert.entryPoint == entryPoint
							&& (alert.marketId < 0 || String.valueOf(alert.marketId).equals(market))) {
						answer.put(alert.body);
					}
				}
			}
			return new UniteServer.Response(200, answer.toString());
		});
		server.handle("/images/", request -> {
			String name = request.path.substring("/images/".length());
			BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					image.setRGB(x, y, new Color(name.hashCode() & 0xffffff).getRGB());
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return new UniteServer.Response(200, png.toByteArray(), "image/png");
		});
	}

	/** Adds an alert for the entry point, for one market (its eMarket id) or, with -1, for every market. */
	public void addAlert(int entryPoint, int marketId, JSONObject alert) {
		synchronized (alerts) {
			alerts.add(new Alert(entryPoint, marketId, alert));
		}
	}

	/** Adds an AdMob interstitial (with its unit id) or, with a null unit id, a featured app for the entry point. */
	public void addInterstitial(int entryPoint, boolean active, String adMobUnitId) throws Exception {
		JSONObject entry = new JSONObject().put("entryPointId", entryPoint).put("active", active ? 1 : 0);
		synchronized (alerts) {
			if (adMobUnitId == null) {
				featuredApps.put(entry);
			} else {
				adMobInterstitials.put(entry.put("admobid", adMobUnitId));
			}
		}
	}

	public String imageUrl(String name) {
		return server.url("/images/" + name + ".png");
	}

	private JSONArray interstitials(int type) {
		synchronized (alerts) {
			return type == 4 ? adMobInterstitials : type == 5 ? featuredApps : new JSONArray();
		}
	}
}
